package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DsrQueryStrategy is a implementation of the QueryStrategy interface for
 * delimiter separated record (dsr) data
 */
public class DsrQueryStrategy implements IQueryStrategy {

	/**
	 * Used when no value delimiter is given; it is matched literally, not as a regex.
	 */
	private static final String DEFAULT_VALUE_DELIMITER = ",";

	// Attributes
	private String fValueDelimiter;

	/**
	 * Constructor - calls DsrQueryStrategy(String valueDelimiter) and sets
	 * the value delimiter to the DEFAULT_VALUE_DELIMITER constant
	 */
	public DsrQueryStrategy() {
		this(DEFAULT_VALUE_DELIMITER);
	}

	/**
	 * Constructor - sets the valueDelimiter to be used during data splitting
	 * @param valueDelimiter
	 */
	public DsrQueryStrategy(String valueDelimiter) {
		fValueDelimiter = valueDelimiter;
	}

	/**
	 * This method is the algorithm for pulling data elements from the dsr
	 * data
	 * @param data dsr data as a Object
	 * @param queryExpressions a map whose keys are the field names, assigned
	 * to the split values in the map's iteration order
	 * @return Map containing data elements from a record
	 * @throws TransformerException
	 */
	@Override
	public Map<String, Object> getElements(Object data, Map<String, String> queryExpressions)
			throws TransformerException {
		// Non-String data, or a null or empty field map, gives null rather than an exception.
		if (!(data instanceof String) || null == queryExpressions || queryExpressions.isEmpty())
			return null;

		// Empty fields come back as null, and a trailing delimiter adds one: "a,,b," splits into
		// "a", null, "b", null.
		String[] values = splitStringWithoutRegex(data.toString(), fValueDelimiter);
		// The field count must equal the value count exactly; any difference logs an error and
		// returns null.
		if (queryExpressions.keySet().size() != values.length) {
			Log.error("mismatch between number of labels and values");
			return null;
		}

		Map<String, Object> elements = new LinkedHashMap<String, Object>();
		int valueIndex = 0;
		// Values go to keys in the map's iteration order, so callers need an ordered map; the
		// map's values are never read.
		for (String key: queryExpressions.keySet())
			elements.put(key, values[valueIndex++]);
		return elements;
	}

	/**
	 * Splits a string by a substring of choice, as delineated by a field value delimiter.
	 * Empty parts are returned as null.
	 * @param toBeSplit a string to be split
	 * @param delimiter the substring delimiter
	 * @return String array of split data
	 */
	private String[] splitStringWithoutRegex(String toBeSplit, String delimiter) {
		if (null == toBeSplit)
			return null;

		List<String> results = new ArrayList<>();
		StringBuilder fullString = new StringBuilder(toBeSplit);
		StringBuilder nextResult = new StringBuilder();
		int delimiterLength = delimiter.length();
		int delimiterIndex;
		while ((delimiterIndex = fullString.indexOf(delimiter)) != -1) {
			nextResult.append(fullString.substring(0, delimiterIndex));
			results.add((nextResult.length() == 0 ? null : nextResult.toString()));
			fullString.delete(0, delimiterIndex + delimiterLength);
			nextResult.setLength(0);
		}
		results.add((fullString.length() == 0 ? null : fullString.toString()));
		return results.toArray(new String[0]);
	}

}
