package com.glide.util;

public class WatchControl {
	
	/**
	 * Shared across instances; each constructor takes the next value, so the numbers follow
	 * creation order.
	 */
	static long fOrder = 0;
	
	private String fType;
	private String fName;
	private ISNCWatch fWatch;
	private long fInsOrder;
	private boolean fShowTiming;
	
	/**
	 * Constructor that takes in a type, usually "Thread" and a name, usually the name of the function.
	 * This allows us to produce log entries that look like:
	 * [Thread] 1 12 doGetObject
	 * 
	 * The other two parameters, the stop watch and the name of hte property that controls
	 * if we log or not provide the ability to turn on/off the logging.
	 * 
	 * @param type
	 * @param name
	 * @param sncWatch
	 * @param property
	 */
	public WatchControl(String type, String name, ISNCWatch sncWatch, String property) {
		this.fType = type;
		this.fName = name;
		this.fWatch = sncWatch;
		synchronized (WatchControl.class) {
			fOrder++;
			this.fInsOrder = fOrder;
		}
		// The property is read once here; later changes do not affect an existing instance.
		fShowTiming = GlideProperties.getBoolean( property, false);
	}
	
	public boolean show() {
		return fShowTiming;
	}
	
	public void log() {
		log("");
	}
	
	public void log(String message) {
		if (!fShowTiming)
			return;
		
		String o="";
		if (!message.isEmpty()) {
			o = " [" + message + "]";
		}
		// Stack depth of the logging thread, giving a rough view of call nesting.
		int depth= Thread.currentThread().getStackTrace().length;
		// Produces lines such as "[Thread] [msg] 3 27 doGetObject": type, optional message,
		// creation order, depth, name.
		fWatch.log("[" + fType + "]" + o + " " + fInsOrder + " " + depth + " " + fName);
	}
	
	public ISNCWatch watch() {
		return fWatch;
	}
}
