/*
 * Builds 18-character hex ids from a millisecond time plus a per-millisecond sequence, and parses
 * the time back out of them. Named counters live in a static map, and next(name) fetches the
 * shared counter for that name and stamps it under that counter's lock. Instances order themselves
 * by the time part.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.Date;
import java.util.HashMap;

@GlideScriptable(name = "GlideCounter")
public class Counter implements IConstants
{
	private static String [] fPads;
	private static HashMap fCounters = new HashMap();

	private int fSequence;
	private long fLastTime = -1;
	private String fFullSequence;

	static
	{
		// fPads[len] holds 7 - len zeros, so a sequence of len hex digits pads to seven
		// characters; fPads[0] is seven zeros.
		fPads = new String[8];
		String pad = "";
		for (int x = 7; x >= 0; x--)
		{
			fPads[x] = pad;
			pad = pad + "0";
		}
	}

	@GlideScriptable
	public Counter()
	{
		fFullSequence = format(0);
	}

	@GlideScriptable
	public Counter(String fullSequence)
	{
		if (!isValid(fullSequence))
		{
			fFullSequence = format(0);
		}
		else
		{
			this.fFullSequence = fullSequence;
		}
	}

	@GlideScriptable
	public Counter(long milliseconds)
	{
		this.fFullSequence = format(milliseconds);
	}

	@GlideScriptable
	public static String next(String name)
	{
		Counter c = getCounter(name);
		return c.next();
	}

	private synchronized String next()
	{
		long time = new Date().getTime();
		// A new millisecond resets the sequence, so the first id in each millisecond ends in
		// 0000001 and later ids in the same millisecond end in 0000002, 0000003 and so on.
		if (this.fLastTime != time)
		{
			this.fSequence = 0;
			this.fLastTime = time;
		}

		this.fSequence++;
		this.fFullSequence = format(time, this.fSequence);
		return this.fFullSequence;
	}

	/**
	 * The time hex is not padded, so the 18-character length that isValid demands holds only while
	 * the time takes 11 hex digits.
	 */
	public String format(long time, int sequence)
	{
		// do the hex
		String low = Integer.toHexString(sequence);

		// add the padding
		int len = low.length();
		low = fPads[len] + low;

		// get the high
		String hi = Long.toHexString(time);

		return hi + low;
	}

	@GlideScriptable
	public String format(long time)
	{
		return format(time, 0);
	}

	public Date getDate()
	{
		return getDate(this.fFullSequence);
	}

	private static Counter getCounter(String name)
	{
		Counter c;

		synchronized (fCounters)
		{
			c = (Counter) fCounters.get(name);
			if (c == null)
			{
				c = new Counter();
				fCounters.put(name, c);
			}
		}

		return c;
	}

	public static String getMaxPadding()
	{
		return fPads[0];
	}

	public static long getTime(String counter)
	{
		if (!isValid(counter))
			return 0L;

		// The first 11 characters are the time part, as format lays it out, and the last seven are
		// the sequence.
		String timePart = counter.substring(0, 11);
		return Long.parseLong(timePart, 16);
	}

	@GlideScriptable
	public static Date getDate(String counter)
	{
		return new Date(getTime(counter));
	}

	public static boolean isValid(String counter)
	{
		// Only the length is checked here; the hex content is left to parseLong in getTime.
		if (counter == null || counter.length() != 18)
			return false;
		return true;
	}

	public static String formatDateTime(String counter)
	{
		Date date = getDate(counter);
		return DateUtil.getDateAndTimeAndMS(date);
	}
	
	@GlideScriptable
	public static String getSequenceFromDate(String dt){
		Date d = DateUtil.getDateFromDateAndTime(dt);
		long time = d.getTime();
		// Sequence 1 matches the first id that next would produce in that millisecond.
		return new Counter().format(time, 1);
	}

	@GlideScriptable
	public boolean after(Counter c)
	{
		return compareTo(c) > 0;
	}

	@GlideScriptable
	public boolean before(Counter c)
	{
		return compareTo(c) < 0;
	}

	@GlideScriptable
	public boolean onOrAfter(Counter c)
	{
		return compareTo(c) >= 0;
	}

	@GlideScriptable
	public boolean onOrBefore(Counter c)
	{
		return compareTo(c) <= 0;
	}

	@GlideScriptable
	public int compareTo(Object o)
	{

		if (this == o)
			return 0;
		if (((o == null) || (getClass() != o.getClass())))
			return 1;

		Counter other = (Counter) o;

		// Ordering uses only the time part, so two ids from the same millisecond compare as 0 even
		// though equals tells them apart.
		return this.getDate().compareTo(other.getDate());

	}

	@Override
	@GlideScriptable
	public String toString()
	{
		return this.fFullSequence;
	}

	@Override
	@GlideScriptable
	public int hashCode()
	{
		return this.fFullSequence.hashCode();
	}

	@Override
	@GlideScriptable
	public boolean equals(Object o)
	{

		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		Counter other = (Counter) o;

		if (!this.fFullSequence.equals(other.fFullSequence))
			return false;

		return true;
	}

}
