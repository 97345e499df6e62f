package com.draritra.commons.datetime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

/**
 * A SimpleDateFormat that formats and parses with a calendar of the caller's choice.
 */
public class SNCSimpleDateFormatEx extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public SNCSimpleDateFormatEx(String pattern, Supplier<? extends Calendar> calendar) {
		super(pattern);
		setCalendar(calendar.get());
	}

	public String formatEx(Date date) {
		return format(date);
	}
}
