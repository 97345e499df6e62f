/*
 * Fixed English name tables for days and months, full and abbreviated, indexed from zero.
 */
package com.glide.util;

/**
 * English names of days (index 0 = Sunday) and months (index 0 = January).
 */
public interface IDateConstants {

	/**
	 * Index equals Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
	 */
	String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	String[] DAYS_ABBREV = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	/**
	 * Index equals Calendar.MONTH, which counts January as 0.
	 */
	String[] MONTH_NAMES = { "January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December" };

	String[] MONTHS_ABBREV = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
}
