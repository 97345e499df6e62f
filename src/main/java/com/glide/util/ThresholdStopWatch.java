/*
 * Extends StopWatch so that every log call first stops the watch and writes only when the elapsed
 * time exceeds a threshold, which is read from the glide.debug.trace_threshold property with a
 * default of 250.
 */
package com.glide.util;

/**
 * It extens StopWatch, the only difference is logging only happens when exceeding the threadhold
 */
public class ThresholdStopWatch extends StopWatch {
	private static final String GLIDE_DEBUG_TRACE_THRESHOLD = "glide.debug.trace_threshold";
	private static final GlideProperty fThreshProperty = new GlideProperty(GLIDE_DEBUG_TRACE_THRESHOLD, 250);
	private int fThresh;

	{
		// The instance initializer runs before either constructor body, so the int constructor's
		// argument replaces the property value.
		fThresh = fThreshProperty.getInt();
	}
	
	public ThresholdStopWatch() {
	}

	public ThresholdStopWatch(int threshold) {
		this();
		fThresh = threshold;
	}

	public void log(String caller, String name) {
		if (!exceededTime()) {
			return;
		}
		super.log(caller + " of: " + name);
	}

	@Override
	public void log(String string) {
		if (!exceededTime()) {
			return;
		}
		super.log(string);
	}

	public void log(String format, Object... args) {
		if (!exceededTime()) {
			return;
		}
		super.log(String.format(format, args));
	}

	private boolean exceededTime() {
		// Every log overload stops the watch, even when nothing is written; a time equal to the
		// threshold is not logged.
		stop();
		if (getTime() <= fThresh) {
			return false;
		}

		return true;
	}
}
