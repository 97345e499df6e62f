package com.glide.transform.adapter;

import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.util.Log;
import com.glide.util.SimpleDateFormatEx;
import com.glide.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AdapterUtils {
	
	static final String UTC_TIMEZONE_NAME = "UTC";
	/**
	 * Both parse formats use this zone, so a string with no zone information is read as UTC.
	 */
	static final TimeZone UTC_TimeZone = TimeZone.getTimeZone("UTC");
	
	/**
	 * Converts a number of seconds since epoch to a date/time
	 * represented by the number of milliseconds since epoch.
	 * @param number - seconds since epoch
	 */
	private static Date handleNumber(long number) {
		Date date = new Date();
		// Long input is treated as seconds, not milliseconds: 86400L becomes one day after the
		// epoch, at 00:00:00 UTC.
		date.setTime(TimeUnit.SECONDS.toMillis(number));
		return date;
	}

	/**
	 * Handle conversion from incoming object type to Date object that is needed
	 * @throws AdapterRuleException if the value cannot be parsed as a date/time or date
	 * @return the parsed date, or null for null or empty input
	 */
	public static Date validateAndParseForDate(Object o, AdapterRuleType type) throws AdapterRuleException {
	    // Only Date and Long skip string parsing. Any other type, including Integer, is logged and
	    // parsed from its toString.
	    if (o instanceof Date) {
        	return (Date)o;
        } else if (o instanceof Long) {
        	return handleNumber((Long) o);
    	} 
	    
	    String s = null;
	    if (o instanceof String) {
	    	s = (String)o;
	    } else if (o != null) {
	    	Log.warn(type + " transform expected input of type string date/time, glide_date_time, glide_duration but received: " + o.getClass().getName());
	    	s = o.toString();
	    }
	    // Null, and anything StringUtil.nil treats as empty, gives null instead of an error.
	    if (StringUtil.nil(s)) {
	    	return null;
	    }
	    
	    // The full date-time format is tried first. Non-lenient parsing makes out-of-range fields
	    // such as month 13 fail instead of rolling over.
	    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateTimeFormat.setLenient(false);
		dateTimeFormat.setTimeZone(UTC_TimeZone);
    	try {
    		return dateTimeFormat.parse(s);
    	} catch (ParseException e1) {
    		// The date-only fallback gives midnight UTC on that day.
    		String dateNoTimeFormatString = "yyyy-MM-dd";
            SimpleDateFormatEx dateFormat = new SimpleDateFormatEx(dateNoTimeFormatString);
            dateFormat.setLenient(false);
    		dateFormat.setTimeZone(UTC_TimeZone);
            try {
            	return dateFormat.parse(s);
            } catch (ParseException e2) {
        		// Only the second parser's message is reported.
        		throw new AdapterRuleException("Failed to parse input: " + e2.getMessage());
            }
    	}
	}

	/**
	 * Function to accept values and return which fields need their default values
	 * @param dateFormat
	 * @return the Calendar field constants not covered by the format
	 */
	public static ArrayList<Integer> getUnsetValues(String dateFormat) {
		ArrayList<Integer> unsetValues = new ArrayList<>();

		//remove text in between string literal indicators ('), part doesn't get checked
		String filteredDateFormat = dateFormat;
		// Quoted literal text is dropped before letters are checked. Each quote toggles copying,
		// so an unmatched quote drops the rest of the pattern. For example, "yyyy 'day'" filters
		// to "yyyy ", so DATE is reported as unset.
		if (dateFormat.contains("'")) {
			StringBuilder filteredChars = new StringBuilder();
			boolean addChar = true;
			
			char[] chars = dateFormat.toCharArray();
			for(int i = 0; i < chars.length; i++){
			    if(chars[i] == '\'') {
			        addChar = !addChar;
			    } else if(addChar) {
			        filteredChars.append(chars[i]);
			    }
			}

			filteredDateFormat = filteredChars.toString();
		}

		// Each missing letter adds its Calendar constant. For example, "HH:mm" gives DATE, MONTH,
		// YEAR and SECOND.
		if (!(filteredDateFormat.contains("d") || filteredDateFormat.contains("D"))) {
			unsetValues.add(Calendar.DATE);
		}
		if (!filteredDateFormat.contains("M")) {
			unsetValues.add(Calendar.MONTH);
		}
		if (!filteredDateFormat.contains("y")) {
			unsetValues.add(Calendar.YEAR);
		}
		if (!(filteredDateFormat.contains("h") || filteredDateFormat.contains("H"))) {
			unsetValues.add(Calendar.HOUR_OF_DAY);
		}
		if (!filteredDateFormat.contains("m")) {
			unsetValues.add(Calendar.MINUTE);
		}
		if (!filteredDateFormat.contains("s")) {
			unsetValues.add(Calendar.SECOND);
		}

		return unsetValues;
	}

	/**
	 * The given calendar is changed and returned. A missing day becomes 1, a missing month or year
	 * comes from today's local date, and missing time fields become 0.
	 */
	public static Calendar getDefaults(ArrayList<Integer> unsetValues, Calendar calendar) {
		LocalDate currentDate = LocalDate.now();

		for (int value : unsetValues) {
			switch (value) {
				case Calendar.DATE:
					calendar.set(value, 1);
					break;
				case Calendar.MONTH:
					calendar.set(value, currentDate.getMonthValue() - 1); //January is 0
					break;
				case Calendar.YEAR:
					calendar.set(value, currentDate.getYear()); //get this year
					break;
				case Calendar.HOUR_OF_DAY:
				case Calendar.MINUTE:
				case Calendar.SECOND:
					calendar.set(value, 0);
				default:
					break;
			}
		}

		return calendar;
	}
}
