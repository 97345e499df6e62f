/*
 * Mutable holder for one elapsed-time answer: day, hour, minute and second counts, the max unit to
 * fold into, the special flag and the unit words. DateUtil fills it in initDateTimeVars, rewrites
 * the counts in setDateTimeMaxUnit, stores words through setText and reads everything back in
 * getDateTimeAnswer.
 */
package com.glide.util;

import java.util.HashMap;

/**
 * Class used for containing Date Time variables.
 * @see DateUtil
 *
 */
public class DateUtilValues {
	protected int fDays = 0;
	protected int fHours = 0;
	protected int fMinutes = 0;
	protected int fSeconds = 0;
	protected String fMaxUnit = "";
	protected boolean fSpecial;
	/**
	 * Unit words keyed by day, hour, minute and second; getText returns null for a key that was
	 * never set.
	 */
	protected HashMap<String, String> fTexts = new HashMap<String, String>();

	public void setText(String key, String value) {
		fTexts.put(key, value);
	}

	public String getText(String key) {
		return fTexts.get(key);
	}

	public int getDays() {
		return fDays;
	}
	public void setDays(int days) {
		this.fDays = days;
	}
	public int getHours() {
		return fHours;
	}
	public void setHours(int hours) {
		this.fHours = hours;
	}
	public int getMinutes() {
		return fMinutes;
	}
	public void setMinutes(int minutes) {
		this.fMinutes = minutes;
	}
	public int getSeconds() {
		return fSeconds;
	}
	public void setSeconds(int seconds) {
		this.fSeconds = seconds;
	}
	public String getMaxUnit() {
		return fMaxUnit;
	}
	public void setMaxUnit(String maxUnit) {
		this.fMaxUnit = maxUnit;
	}
	public boolean isSpecial() {
		return fSpecial;
	}
	public void setSpecial( boolean special) {
		this.fSpecial = special;
	}
}
