package com.glide.util;

import com.glide.script.api.GlideScriptable;

@GlideScriptable(name="GlideStopWatch")
public class StopWatch extends org.apache.commons.lang.time.StopWatch implements ISNCWatch {

	private static final int MAX_LOG_LENGTH = 1000;
	private boolean fIsStarted;
	private boolean fIsSuspended;

	/**
	 * Instantiates a new StopWatch
	 */
	@GlideScriptable
	public StopWatch() {
		super();
		start();
		fIsSuspended = false;
	} // c'tor

	@GlideScriptable
	@Override
	public void start() {
		if (fIsStarted) {
			this.stop();
			fIsStarted = false;
		}
		try {
			reset();
			super.start();
			fIsStarted = true;
		} catch (IllegalStateException e) {
			// Should never get here since we are checking for the
			// started state before calling start.
		}
	} // start 

	@GlideScriptable
	@Override
	public void stop() {
		if (!fIsStarted)
			return;
		
		try {
			super.stop();
			fIsStarted = false;
		} catch (IllegalStateException e) {
			// Should never get here since we are checking for the
			// started state before calling stop.
		}
	} // stop
	
	@GlideScriptable
	@Override
	public void log(String string) {
		String logString = toString(string);
		Log.info(logString);
	} // log

	public String toString(String message) {
		if (message.length() > MAX_LOG_LENGTH)
			message = message.substring(0, MAX_LOG_LENGTH) + "...";
		return "[" + this.toString() + "] " + message;
	}

	public String getTrimmedTime() {
		String raw = super.toString();
		int i;
		for (i = 0; i < 6; i++)
			if (raw.charAt(i) != '0' && raw.charAt(i) != ':')
				break;
		return raw.substring(i);
	} // getTrimmedTime
	
	public void debug(String string) {
		Log.debug(string + ": " + this.toString());
	} // debug

	@GlideScriptable
	@Override
	public void suspend() {
		super.suspend();
		fIsSuspended = true;
	} // suspend

	@GlideScriptable
	@Override
	public void resume() {
		if (!fIsSuspended)
			return;
		
		super.resume();
		fIsSuspended = false;
	} // resume
	
	@GlideScriptable
	@Override
	public void reset() {
		super.reset();
		fIsSuspended = false;
	} // reset
}
