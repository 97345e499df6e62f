package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.draritra.commons.datetime.SNCSimpleDateFormatEx;

import java.text.ParseException;
import java.util.Date;

/**
 * Formats a date or time value to a given pattern and parses strings
 * containing the date or time in text format, using a
 * {@link GlideGregorianCalendar}.
 */
@GlideScriptable(name="GlideSimpleDateFormatEx")
@SuppressWarnings({"squid:S2160", "squid:UselessOverridingMethodCheck"})
public class SimpleDateFormatEx extends SNCSimpleDateFormatEx implements IConstants {

	private static final long serialVersionUID = 1L;

	@GlideScriptable
	public SimpleDateFormatEx(String pattern) {
		super(pattern, GlideGregorianCalendar::new);
	}

	@GlideScriptable
	@Override
	public final String formatEx(Date date) {
		return super.formatEx(date);
	}

	@GlideScriptable
	@Override
	public Date parse(String source) throws ParseException{
		return super.parse(source);
	}

}
