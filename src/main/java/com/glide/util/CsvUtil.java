package com.glide.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsvUtil
{

	/**
	 * Convenience method. Takes a list of objects and returns a comma separated string.
	 * @param list
	 * @return The list encoded into a Comma Separated String AND if list is null then returns null.
	 */
	public static String toCsv(Collection list)
	{
		return toCsv(list, ",");
	}

	/**
	 * Takes a list of objects and returns a string of them joined by the given separator.
	 * @param list
	 * @param separator
	 * @return The list encoded into a separated String AND if list is null then returns null.
	 */
	public static String toCsv(Collection list, String separator)
	{
		if(list == null)
			return null;

		StringBuilder result = new StringBuilder();
		String prefix = "";
		for (Object o : list)
		{
			result.append(prefix).append(String.valueOf(o));
			prefix = separator;
		}
		return result.toString();
	}

	/**
	 *
	 * @param csv
	 * @param limit
	 * @return The list decoded from a Comma Separated String
	 */
	public static List<String> toStringList(String csv, int limit)
	{
		return toStringList(csv, ",", limit);
	}

	/**
	 *
	 * @param csv
	 * @return The list decoded from a Comma Separated String
	 */
	public static List<String> toStringList(String csv)
	{
		return toStringList(csv, ",");
	}
	
	/**
	*
	* @param csv
	* @return The set decoded from a Comma Separated String
	*/
	public static Set<String> toStringSet(String csv)
	{
		List<String> list = toStringList(csv);
		Set<String> set = new HashSet<String>();
		set.addAll(list);
		return set;
	}

	/**
	 * Decode a list from a String encoded by the toCsv method.
	 * Encoding is the inverse of decoding.
	 *
	 * @param csv
	 * @param separator regular expression the values are split on
	 * @return the decoded list
	 */
	public static List<String> toStringList(String csv, String separator)
	{
		if (StringUtil.nil(csv))
		{
			return new ArrayList<String>();
		}

		return Arrays.asList(csv.split(separator));
	}

	/**
	 * Decode a list from a String encoded by the toCsv method.
	 * Encoding is the inverse of decoding.
	 *
	 * @param csv
	 * @param separator regular expression the values are split on
	 * @param limit
	 * @return the decoded list
	 */
	public static List<String> toStringList(String csv, String separator, int limit)
	{
		if (StringUtil.nil(csv))
		{
			return new ArrayList<String>();
		}

		return Arrays.asList(csv.split(separator, limit));
	}

	/**
	 * Decode a list of longs from a Comma Separated String.
	 * Values that cannot be parsed are logged and skipped.
	 *
	 * @param csv
	 * @return the decoded list
	 */
	public static List<Long> toLongList(String csv)
	{
		if (StringUtil.nil(csv))
		{
			return new ArrayList<Long>();
		}

		List<Long> result = new ArrayList<Long>();
		List<String> stringList = toStringList(csv);
		for (String s : stringList)
		{
			try
			{
				result.add(Long.valueOf(s.trim()));
			}
			catch (Exception e)
			{
				Log.error("Failed to parse CSV: " + csv, e);
			}
		}
		return result;
	}

	/**
	 * Decode a set of longs from a Comma Separated String.
	 * Values that cannot be parsed are logged and skipped.
	 *
	 * @param csv
	 * @return the decoded set
	 */
	public static Set<Long> toLongSet(String csv)
	{
		if (StringUtil.nil(csv))
		{
			return new HashSet<Long>();
		}

		Set<Long> result = new HashSet<Long>();
		List<String> stringList = toStringList(csv);
		for (String s : stringList)
		{
			try
			{
				result.add(Long.valueOf(s.trim()));
			}
			catch (Exception e)
			{
				Log.error("Failed to parse CSV: " + csv, e);
			}
		}
		return result;
	}

	/**
	 * Decode a list from a String encoded by the toCsv method.
	 * Encoding is the inverse of decoding.
	 *
	 * @param csv
	 * @return the decoded list
	 */
	public static List<Integer> toIntList(String csv)
	{
		if (StringUtil.nil(csv))
		{
			return new ArrayList<Integer>();
		}

		List<Integer> result = new ArrayList<Integer>();
		List<String> stringList = toStringList(csv);
		for (String s : stringList)
		{
			result.add(Integer.valueOf(s));
		}
		return result;
	}

	/**
	 * Parse CSV text into one map per line, keyed by column name or column index.
	 * Double quotes are stripped from keys and values.
	 *
	 * @param csv
	 * @param firstLineAsColNames use the first line as column names
	 * @param delimiter regular expression the values are split on
	 * @return the decoded lines
	 */
	public static List<Map<String,Object>> fromCsv(String csv, boolean firstLineAsColNames, String delimiter)
	{
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();

		List<String> lines = toStringList(csv,"\r?\n");
		if (lines == null || lines.isEmpty())
			  return result;

		int start = 0;
		List<String> colNames = null;
		if (firstLineAsColNames)
		{
			String colNamesAsString = lines.get(0);
			colNames = toStringList(colNamesAsString, delimiter);
			start = 1;
		}

		for (int i=start; i<lines.size(); i++)
		{
			String valuesAsString = lines.get(i);
			List<String> values = toStringList(valuesAsString, delimiter);

			Map<String,Object> lineResult = new HashMap<String,Object>();

			for (int j=0; j<values.size(); j++)
			{
				String key = j + "";
				if (firstLineAsColNames && colNames != null && j < colNames.size())
					key = colNames.get(j);

				lineResult.put(escape(key), escape(values.get(j)));
			}
			result.add(lineResult);
		}

		return result;
	}

	private static String escape(String str)
	{
		if (str == null)
			return null;
		return str.replaceAll("\"", "");
	}


    public static String[] toStringArray(String csv)
    {
        List<String> list = toStringList(csv);
        if (list == null)
            return null;

        String[] result = new String[list.size()];
        for (int i=0; i<list.size(); i++)
            result[i] = list.get(i);

        return result;
    }


	public static boolean doesExist(String csv, String separator, String what)
	{
		return doesExist(csv, separator, what, new Comparator<String> () 
				{
					@Override
					public int compare(String o1, String o2) {return o1.compareTo(o2);}
				}
		);
	}


	public static boolean doesExist(String csv, String separator, String what, Comparator<String> comparator)
	{
		List<String> list = CsvUtil.toStringList(csv, separator);

		for (String item : list)
		{
			if (comparator.compare(item, what) == 0)
				return true;
		}
		return false;
	}


	public static String addIfUnique(String csv, String separator, String what)
	{
		return addIfUnique(csv, separator, what, 
				new Comparator<String> () 
				{
					@Override
					public int compare(String o1, String o2) {return o1.compareTo(o2);}
				}
		);
	}


	public static String addIfUnique(String csv, String separator, String what, Comparator<String> comparator)
	{
		if (csv.isEmpty())
			return what;

		if (doesExist(csv, separator, what, comparator))
			return csv;

		return csv + separator.replaceAll("\\\\", "") + what;
	}

	public static String removeIfExists(String csv, String separator, String what)
	{
		return removeIfExists(csv, separator, what, 
				new Comparator<String> () 
				{
					@Override
					public int compare(String o1, String o2) {return o1.compareTo(o2);}
				}
		);
	}

	
	public static String removeIfExists(String csv, String separator, String what, Comparator<String> comparator)
	{
		if (!doesExist(csv, separator, what, comparator))
			return csv;

		List<String> resList = new ArrayList<String>();
		List<String> list = CsvUtil.toStringList(csv, separator);
		for (String item : list)
		{
			if (comparator.compare(item, what) != 0)
				resList.add(item);
		}

		return CsvUtil.toCsv(resList, separator.replaceAll("\\\\", ""));
	}


}
