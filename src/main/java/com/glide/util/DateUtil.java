/*
 * Static date helpers in three groups: day and month names from the IDateConstants arrays,
 * Calendar adjusters that snap a calendar to the start or end of a day, hour, minute, week, month
 * or year, and text builders for dates, durations and elapsed time. Elapsed-time text flows
 * through getDateTimeString: counts go into a DateUtilValues, setDateTimeMaxUnit folds larger
 * units down, initDateTimeTerms picks singular or plural words, getDateTimeAnswer joins them, and
 * handleSpecial may reword the result. Every method here that formats or parses with the shared
 * fDateFormat holds its lock while doing so.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GlideScriptable(name="GlideDateUtil")
public class DateUtil implements IDateConstants {

	/**
	 * Day is 1 to 7 and maps to array index day-1; anything else yields an empty string rather
	 * than an exception.
	 */
	public static String getNameOfDay(int day, boolean bFullName) { 

		if (day < 1 || day > 7) return "";
		if (bFullName)
			return DAY_NAMES[day-1];
		else
			return DAYS_ABBREV[day -1];
	}

	/**
	 * Same range check as getNameOfDay but indexes one step later: days 1 to 6 use index day and 7
	 * wraps to index 0, so getNameOfDayMonday(7) equals getNameOfDay(1) and getNameOfDayMonday(3)
	 * equals getNameOfDay(4).
	 */
	public static String getNameOfDayMonday(int day, boolean bFullName) { 
		if (day < 1 || day > 7) return "";
		if (day == 7) day = 0;
		if (bFullName)
			return DAY_NAMES[day];
		else
			return DAYS_ABBREV[day];
	}
	
	/**
	 * Month is zero-based, 0 to 11, the same numbering as Calendar.MONTH; out of range returns an
	 * empty string.
	 */
	public static String getNameOfMonth(int iMonth, boolean bFullName) { 
		if (iMonth < 0 || iMonth > 11) return "";
		if (bFullName)
			return MONTH_NAMES[iMonth];
		else
			return MONTHS_ABBREV[iMonth];
	}
	
	/**
	 * Internal type names accepted by isDateType; the match is exact and case-sensitive.
	 */
	private static String[] DATE_TYPES = { 
		"glide_date", "glide_date_time", "glide_duration", "glide_time", "glide_precise_time" 
	};
	
	/**
	 * Short date style in the JVM default locale for the current moment; a new formatter is built
	 * on each call.
	 */
	public static String getDate() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		return df.format(new Date());
	}

	public static String getTime() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(new Date());
		
	}
	
	public static String getDateAndTime() {
		String s = DateUtil.getDate();
		s += " "+DateUtil.getTime();
		return s;		
	}

	  /**
	   * Shared formatter for the fixed MM/dd/yy HH:mm:ss.SSS form; SimpleDateFormat keeps mutable
	   * state, so every format and parse on it in this class runs inside synchronized
	   * (fDateFormat).
	   */
	  static SimpleDateFormat fDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");

	public static String getDateAndTimeAndMS() {
	    return getDateAndTimeAndMS(new Date());
	}

	@GlideScriptable
	public static String getDateAndTimeAndMS(Date d) {
	    synchronized (fDateFormat) { return fDateFormat.format(d); }
	}
	
	/**
	 * Builds a fresh formatter on each call; an invalid pattern throws inside the try, is logged,
	 * and becomes an empty string.
	 */
	public static String getDateAndTimeAndMS(Date d, String datePattern, Locale locale) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
			return dateFormat.format(d);
		} catch (Exception e) {
			Log.error(e);
			return "";
		}
	}
	
	/**
	 * Parses the fixed fDateFormat form; on any failure it logs a warning and returns null, so
	 * callers have to null-check.
	 */
	public static Date getDateFromDateAndTime(String dt) {
		Date d = null;

		try {
			synchronized (fDateFormat) { d =  fDateFormat.parse(dt); }
		}
		catch (Exception e) {
			Log.warn("Invalid date time: "+dt);
		}
		return d;
	}
	
	/**
	 * Same as the one-argument form with a caller-supplied pattern and locale; an invalid pattern
	 * is caught as well and yields null.
	 */
	public static Date getDateFromDateAndTime(String dt, String datePattern, Locale locale) {
		Date d = null;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
			d =  dateFormat.parse(dt);
		}
		catch (Exception e) {
			Log.warn("Invalid date time: "+dt);
		}
		return d;
	}
	
	/**
	 * Midnight is set through the 12-hour fields: AM with HOUR 0 is 00:00, then minutes, seconds
	 * and milliseconds are zeroed; the date fields are left alone.
	 */
	public static void setBeginningOfDay(Calendar cal) {
		cal.set(Calendar.AM_PM, Calendar.AM);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);					
	}
	
	public static void setBeginningOfHour(Calendar cal) {
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	public static void setBeginningOfMinute(Calendar cal) {
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * PM with HOUR 11 is hour 23 on the 24-hour clock, giving 23:59:59.999 on the same date.
	 */
	public static void setEndOfDay(Calendar cal) {
		cal.set(Calendar.AM_PM, Calendar.PM);
		cal.set(Calendar.HOUR, 11);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);		
	}
	
	public static void setEndOfHour(Calendar cal) {
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);		
	}
	
	public static void setEndOfMinute(Calendar cal) {
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
	}
	
	/**
	 * The first day comes from the glide.ui.filter.first_day_of_week property as a Calendar day
	 * constant, defaulting to Monday; only DAY_OF_WEEK is set, so the Calendar resolves that day
	 * within its current week and the time of day is untouched.
	 */
	public static void setBeginningOfWeek(Calendar cal) {
		int day = GlideProperties.getInt("glide.ui.filter.first_day_of_week", Calendar.MONDAY);

		cal.set(Calendar.DAY_OF_WEEK, day);
	}
	
	/**
	 * Moves to the configured first day, then adds six days, so with Monday first the result is
	 * the following Sunday; Calendar.add carries over month and year as needed.
	 */
	public static void setEndOfWeek(Calendar cal) {
		setBeginningOfWeek(cal);
		cal.add(Calendar.DAY_OF_MONTH, 6);
	}
	
	public static void setBeginningOfMonth(Calendar cal) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	/**
	 * getActualMaximum follows the calendar's current month and year, so February gives 29 in a
	 * leap year and 28 otherwise.
	 */
	public static void setEndOfMonth(Calendar cal) {
		int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, max);
	}
	
	/**
	 * Only the month becomes January; day of month and time stay, so a full start of year also
	 * needs setBeginningOfMonth and setBeginningOfDay.
	 */
	public static void setBeginningOfYear(Calendar cal) {
		cal.set(Calendar.MONTH, 0);
	}
	
	public static void setEndOfYear(Calendar cal) {
		cal.set(Calendar.MONTH, 11);
	}
	
	/**
	 * Scans every entry without stopping at a match; a null or unlisted type returns false.
	 */
	public static boolean isDateType(String internalType) {
		boolean answer = false;
		for (int x = 0; x < DATE_TYPES.length; x++) {
			if (DATE_TYPES[x].equals(internalType)) {
				answer = true; 
			}
		}
		return answer;
	}
	
	//valid returnTypes: days, hours, minutes, seconds
	public static double timeDifference(Date laterdate, Date earlierdate, String returnType) {
		// The millisecond gap is divided as a long, so each step truncates toward zero before
		// Math.floor sees it; for 90,000 ms, minutes gives 1 and seconds gives 90. An earlier
		// laterdate gives a negative result, and an unknown returnType gives 0.
		long difference = laterdate.getTime() - earlierdate.getTime();
		
		if (returnType.equals("days")) {
			return Math.floor((difference/1000)/60/60/24);
		}
		else if (returnType.equals("hours")) {
			return Math.floor((difference/1000)/60/60);
		}
		else if (returnType.equals("minutes")) {
			return Math.floor((difference/1000)/60);
		}
		else if (returnType.equals("seconds")) {
			return Math.floor((difference/1000));
		}
		else {
			return 0;
		}
	}

	/**
	 * The two operators are parameters so other wording can be swapped in. Folding has to run
	 * before the terms operator because the unit words depend on the folded counts: 2 days with
	 * maxUnit hours becomes 48 hours and needs the plural word.
	 */
	static String getDateTimeString(DateUtilValues dateUtilValues, boolean special,
			UnaryOperator<DateUtilValues> initDateTimeTerms, UnaryOperator<String> handleSpecial) {
		
		setDateTimeMaxUnit(dateUtilValues);								//Adjust values for max unit
		dateUtilValues = initDateTimeTerms.apply(dateUtilValues);
		String dateTimeWithTermsText = getDateTimeAnswer(dateUtilValues);
		if (special) {													//If special clean up answer
			dateTimeWithTermsText = handleSpecial.apply(dateTimeWithTermsText);
		}
		// Either getDateTimeAnswer or handleSpecial can yield null; null and empty text are both
		// reported as null.
		if (dateTimeWithTermsText == null) {							//If no answer exit
			return null;
		}
		
		if (dateTimeWithTermsText.length() > 0) {						//Make sure resultant answer has something in it
			return dateTimeWithTermsText;
		} else { 
			return null;
		}
	}

	@GlideScriptable
	public static String getDateTimeString(int secs, boolean special) {
		return getDateTimeString(getDateUtilValuesFromSeconds(secs, special), special, initDateTimeTerms, handleSpecial);
	}
	
	public static String getDateTimeString(int days, int hours, int minutes, int secs, boolean special) {
		return getDateTimeString(days,hours,minutes,secs,special,null);
	}
	
	public static String getDateTimeString(int days, int hours, int minutes, int secs, boolean special, String maxUnit) {
			
		DateUtilValues dateUtilValues = initDateTimeVars(days, hours, minutes, secs, special, maxUnit);
		return getDateTimeString(dateUtilValues, special, initDateTimeTerms, handleSpecial);
	}

	/**
	 * Splits a second count into whole days, hours and minutes by successive division, leaving the
	 * rest as seconds: 93,784 becomes 1 day (86,400), 2 hours (7,200), 3 minutes (180) and 4
	 * seconds. Java division truncates toward zero, so a negative input gives parts that are all
	 * negative or zero.
	 */
	static DateUtilValues getDateUtilValuesFromSeconds(int secs, boolean special) {
		int days =0;
		int hours =0;
		int minutes =0;
		
		days = secs / 86400;
		secs -= days * 86400;
		hours = secs / 3600;
		secs -= hours * 3600;
		minutes = secs / 60;
		secs -= minutes * 60;
		//seconds is remainder
		
		return initDateTimeVars(days, hours, minutes, secs, special, null);
	}
	
	/**
	 * This initializes the variables for use in getDateTimeString
	 * 
	 * @param days: days
	 * @param hours: hours
	 * @param minutes: minutes
	 * @param seconds: seconds
	 * @param special: If true the answer is reworded in relative terms
	 * @param maxUnit: Maximum resolution hours/minutes/seconds
	 * @return the populated values
	 */
	protected static DateUtilValues initDateTimeVars(int days, int hours, int minutes, int seconds, boolean special, String maxUnit) {
		DateUtilValues dateUtilValues = new DateUtilValues();
		dateUtilValues.setDays(days);
		dateUtilValues.setHours(hours);
		dateUtilValues.setMinutes(minutes);
		dateUtilValues.setSeconds(seconds);
		dateUtilValues.setSpecial(special);
		// maxUnit is stored as given, so a null here replaces the holder's default empty string
		// and setDateTimeMaxUnit then skips folding.
		dateUtilValues.setMaxUnit(maxUnit);
		return dateUtilValues;
	}	

	/**
	 * Folds every unit larger than maxUnit into it and zeroes the larger ones: with maxUnit
	 * minutes, 1 day 2 hours 5 minutes becomes 1,565 minutes. Null or any other string leaves the
	 * counts unchanged.
	 */
	protected static void setDateTimeMaxUnit(DateUtilValues dateUtilValues) {
		if (dateUtilValues.getMaxUnit() != null) {
			if ("hours".equals(dateUtilValues.getMaxUnit())) {
				dateUtilValues.setHours(dateUtilValues.getHours() + (dateUtilValues.getDays() * 24));
				dateUtilValues.setDays(0);
			} else if ("minutes".equals(dateUtilValues.getMaxUnit())) {
				dateUtilValues.setMinutes(dateUtilValues.getMinutes() + (dateUtilValues.getDays() * 24 * 60) + (dateUtilValues.getHours() * 60));
				dateUtilValues.setDays(0);
				dateUtilValues.setHours(0);
			} else if ("seconds".equals(dateUtilValues.getMaxUnit())) {
				dateUtilValues.setSeconds(dateUtilValues.getSeconds() + (dateUtilValues.getDays() * (60 * 60 * 24)) + (dateUtilValues.getHours() * (60 * 60)) + (dateUtilValues.getMinutes() * 60));
				dateUtilValues.setDays(0);
				dateUtilValues.setHours(0);
				dateUtilValues.setMinutes(0);
			}
		}		
	}
	
	/**
	 * Default English unit terms, passed as an operator so it can be substituted
	 */
	private static UnaryOperator<DateUtilValues> initDateTimeTerms = dateUtilValues -> {
		// The singular word is used only for a count of exactly 1; zero and negative counts get
		// the plural, as in 0 seconds.
		if (dateUtilValues.getDays() == 1) {
			dateUtilValues.setText("day", "day");
		} else {
			dateUtilValues.setText("day", "days");
		}

		if (dateUtilValues.getHours() == 1) {
			dateUtilValues.setText("hour", "hour");
		} else { 
			dateUtilValues.setText("hour", "hours");
		}

		if (dateUtilValues.getMinutes() == 1) {
			dateUtilValues.setText("minute", "minute");
		} else {
			dateUtilValues.setText("minute", "minutes");
		}

		if (dateUtilValues.getSeconds() == 1) {
			dateUtilValues.setText("second", "second");
		} else {
			dateUtilValues.setText("second", "seconds");
		}
		
		return dateUtilValues;
	};
	
	/**
	 * Appends only positive days, hours and minutes, so zero parts are skipped; seconds appear
	 * only when days, hours and minutes are all zero, so 1 day 0 hours 3 minutes 4 seconds gives
	 * "1 day 3 minutes". Trailing spaces are trimmed, and null is returned when nothing was
	 * appended.
	 */
	protected static String getDateTimeAnswer(DateUtilValues dateUtilValues) {
		StringBuffer answer = new StringBuffer();
		
		if (dateUtilValues.getDays() > 0) {
			answer.append(dateUtilValues.getDays() + " " + dateUtilValues.getText("day") + " ");
		}
		
		if (dateUtilValues.getHours() > 0) {
			answer.append(dateUtilValues.getHours() + " " + dateUtilValues.getText("hour") + " ");
		}
		
		if (dateUtilValues.getMinutes() > 0) {
			answer.append(dateUtilValues.getMinutes() + " " + dateUtilValues.getText("minute"));
		}
		
		if ((dateUtilValues.getDays() == 0) && (dateUtilValues.getMinutes() == 0) && (dateUtilValues.getHours() == 0)) {
			answer.append(dateUtilValues.getSeconds() + " " + dateUtilValues.getText("second"));
		}
		
		String ret = answer.toString().trim();
		
		if (ret.length() > 0) {
			return ret;
		} 
		else {
			return null;
		}
	}
	
	/**
	 * Default English relative wording, passed as an operator so it can be substituted
	 */
	private static UnaryOperator<String> handleSpecial = ret -> {
		// Only whole-day answers are reworded, since any hour or minute part stops the text from
		// ending in " days"; exactly "1 day" becomes yesterday.
		if (ret == null) {
			return null;
		}

		if ("1 day".equals(ret)) {
			ret = "yesterday";
		}

		String ewd = " days";
		if (ret.endsWith(ewd)) {
			// The checks run in order and later ones overwrite earlier ones: 10 days gives last
			// week, 20 gives 2 weeks, 45 gives last month after first becoming 6 weeks, 100 gives
			// 3 months, 400 gives last year and 800 gives 2 years; 2 to 7 days stay as they are.
			String[] tt = ret.split(" ");
			int days    = Integer.parseInt(tt[0]);

			if ( (days > 7) && (days < 14) ) 
				ret = "last week";
			if ( days >= 14) {
				int weeks = days / 7;
				ret = weeks + " weeks";
			}
			if ( (days > 30) && (days < 60) )
				ret = "last month";
			if ( days >= 60 ) {
				int months = days / 30;
				ret = months + " months";
			}
			if ( (days > 365) && (days < 730) )
				ret = "last year";
			if ( days >= 730 ) {
				int years = days / 365; 
				ret = years + " years";
			}
		}
		return ret;
	};

	/**
	 * Counts 0, 1 and 2 get words; every other value, negatives included, becomes "<value> times".
	 */
	public static String getTimes(int value) {

		String answer = "";

		switch (value) {
			case (0):
				answer = "never";
				break;
			case (1):
				answer = "once";
				break;
			case (2):
				answer = "twice";
				break;
			default:
				answer = value + " times";
				break;			
		}
		
		return answer;
	}
	
	/**
	 * Takes whole minutes from timeDifference and splits them: 1,565 minutes is 1 day, 2 hours and
	 * 5 minutes. Seconds are passed as 0, so a gap under one minute produces "0 seconds";
	 * decorative turns on the handleSpecial rewording.
	 */
	public static String timeDifferenceString(Date now, Date then, boolean decorative) {
		int minutes = (int) timeDifference(now, then, "minutes");
        int days = minutes/(60*24);
				
		int hours = (minutes-(days*24*60))/60;
				
		minutes = minutes - (days*24*60) - (hours*60);
				
		return getDateTimeString(days, hours, minutes, 0, decorative);
	}
	
	/**
	 * When the string does not parse, the ParseException is logged and dt stays equal to now, so
	 * the result describes a zero gap, "0 seconds".
	 */
	public static String timeDifference(String date) {
		Date now = new Date();
        Date dt = now;
        
		try {
			synchronized (fDateFormat) { dt = fDateFormat.parse(date); }
		}
		catch(ParseException e) {
			Log.error(e);
		}
		   
		return timeDifferenceString(now,dt,true);
		
	}
	
	public static String timeDifferenceString(Date date) {
		Date now = new Date();
        
		return timeDifferenceString(now,date,true);
	}
	
	@GlideScriptable
	public static String formatDuration(long millis) {
		return formatISO(millis);
	}
	
	/**
	 * Splits millis into hours, minutes, seconds and milliseconds by successive division; hours
	 * are neither padded nor capped at 24, minutes and seconds are written as two digits via char
	 * arithmetic, and milliseconds are zero-padded to three. 3,723,045 ms gives 1:02:03.045 and
	 * 90,000,000 ms gives 25:00:00.000.
	 */
	public static String formatISO(long millis) {
		int hours = (int) (millis / 3600000L);
		millis -= (hours * 3600000L);
		int minutes = (int) (millis / 60000L);
		millis -= (minutes * 60000L);
		int seconds = (int) (millis / 1000L);
		millis -= seconds * 1000L;
		int milliseconds = (int) millis;
		
		StringBuffer buf = new StringBuffer(32);
		
		buf.append(hours);
		buf.append(':');
		buf.append((char) ((minutes/10) + '0'));
		buf.append((char) ((minutes % 10) + '0'));
		buf.append(':');
		buf.append((char) ((seconds/10) + '0'));
		buf.append((char) ((seconds % 10) + '0'));
		buf.append('.');
		
		if (milliseconds < 10) {
			buf.append('0').append('0');
		}
		else if (milliseconds < 100) {
			buf.append('0');
		}
		
		buf.append(milliseconds);
		
		return buf.toString();
	}
	
	/**
	 * Strings that StringUtil.nil flags return false before any parsing; a new lenient
	 * SimpleDateFormat is built each call, and parse(String) needs only a leading part of the text
	 * to match the format.
	 */
	public static boolean isValid(String date, String format) {
        if (StringUtil.nil(date)) {
        	return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try
        {
        	dateFormat.parse(date);
        	return true;
        }
        catch (ParseException e)
        {
        	return false;
        }
	}
	
	/**
	 * value must be non-null because toString is called on it. A slash after position 0 selects
	 * the slash pattern, otherwise a dash after position 0 selects the dash pattern; a parsed date
	 * is rewritten with the dash pattern, while an unparsable or separator-free value is returned
	 * unchanged, with parse failures logged.
	 */
	public static String setDate(Object value) {
		String newValue = value.toString();
		if (StringUtil.nil(newValue))
			return newValue;
		 Date d = null;
		
		if (newValue.indexOf("/") > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("mm/dd/yy");
			try {
				d = sdf.parse(newValue);
			}
			catch (ParseException e) {
	
				Log.error(e);
			}
		}
		else if (newValue.indexOf("-") > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
			try {
				d = sdf.parse(newValue);
			}
			catch (ParseException e) {
	
				Log.error(e);
			}
		}
		if (d != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
	
			newValue = sdf.format(d);
		}

		return newValue;
	}

	/**
	 * Parse duration string to millisecond 
	 * @param duration (HH:MM:SS.mmm)
	 * @return duration in milliseconds
	 */
	public static long parseDuration(String duration) {	
		// Accepts 1 to 4 hour digits, 1 to 2 minute and second digits and 1 to 3 fraction digits;
		// the parts are not range-checked, so 0:99:00.000 gives 5,940,000.
		Pattern p = Pattern.compile("^(\\d?\\d?\\d?\\d):(\\d?\\d):(\\d?\\d).(\\d?\\d?\\d)$");
		Matcher m = p.matcher(duration);
		if (!m.find()) {
			// A mismatch throws DateTimeException rather than returning a sentinel value.
			throw new DateTimeException("Could not parse: " + duration);
		}
		int hh = Integer.parseInt(m.group(1));
		int mm = Integer.parseInt(m.group(2));
		int ss = Integer.parseInt(m.group(3));
		int ms = Integer.parseInt(m.group(4));
		
		// Folded with long multipliers, matching formatISO output: 1:02:03.045 gives
		// ((1*60+2)*60+3)*1000+45 = 3,723,045 ms.
		long totalMs = ((hh*60L + mm)*60L + ss)*1000L + ms;
		
		return totalMs;
	}
}
