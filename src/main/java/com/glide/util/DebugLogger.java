/*
 * Per-class logger bound to one DebugLogProperty: every prefixed message reads "feature - class :
 * message", and debug output, including the timing lines, is written only while the property named
 * by the enum's value is true. error, warn and info ignore that switch. Each instance owns a
 * Timer; startTimer resets it, logTime reports total elapsed time and logDuration reports time
 * since the previous logDuration call.
 */
package com.glide.util;

import java.text.MessageFormat;

public class DebugLogger {

	private final String fClassName;
	private final Timer fTimer;
	private final DebugLogProperty fProperty;

	private DebugLogger(DebugLogProperty property, String className) {
		fProperty = property;
		fClassName = className;
		fTimer = new Timer();
	}

	public static DebugLogger getLogger(DebugLogProperty property, String className) {
		return new DebugLogger(property, className);
	}

	public void debug(String msg) {
		if (isDebugEnabled()) {
			Log.debug(getLogMsg(msg));
		}
	}

	/**
	 * MessageFormat runs only when debug is enabled, so a disabled logger skips the formatting
	 * work.
	 */
	public void debug(String msg, Object... arguments) {
		if (isDebugEnabled()) {
			Log.debug(getLogMsg(MessageFormat.format(msg, arguments)));
		}
	}

	public void error(String msg, Throwable t) {
		Log.error(getLogMsg(msg), t);
	}

	public void error(String msg) {
		Log.error(getLogMsg(msg));
	}

	/**
	 * Passes the throwable straight through, without the feature and class prefix.
	 */
	public void error(Throwable t) {
		Log.error(t);
	}

	public void warn(String msg) {
		Log.warn(getLogMsg(msg));
	}

	public void info(String msg) {
		Log.info(getLogMsg(msg));
	}

	public void logDuration(String msg) {
		if (isDebugEnabled()) {
			Log.debug(getLogMsg(msg) + " duration_milliseconds=" + fTimer.getDuration());
		}
	}

	public void logTime(String msg) {
		if (isDebugEnabled()) {
			Log.debug(getLogMsg(msg) + " total_time_to_now_milliseconds=" + fTimer.getTime());
		}
	}

	/**
	 * The property is looked up on every call rather than stored in the logger.
	 */
	public boolean isDebugEnabled() {
		return GlideProperties.getBoolean(fProperty.toString());
	}

	public void startTimer() {
		fTimer.startTimer();
	}

	public String getProperty() {
		return fProperty.toString();
	}

	public String getLogMsg(String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(fProperty.getFeature());
		sb.append(" - ");
		sb.append(fClassName);
		sb.append(" : ");
		sb.append(msg);
		return sb.toString();
	}

	private static class Timer {
		private StopWatch stopWatch = new StopWatch();
		private long lastDurationStartTime = -1L;

		public void startTimer() {
			stopWatch.reset();
			stopWatch.start();
		}

		/**
		 * A lastDurationStartTime of -1 means no earlier call, so the first call returns the full
		 * elapsed time; with readings of 120 and 300 ms, successive calls return 120 and then 180.
		 */
		public long getDuration() {
			long now = stopWatch.getTime();
			long durationTime = (lastDurationStartTime < 0)
				? now
				: now - lastDurationStartTime;
			lastDurationStartTime = now;
			return durationTime;
		}

		public long getTime() {
			return stopWatch.getTime();
		}
	}
}
