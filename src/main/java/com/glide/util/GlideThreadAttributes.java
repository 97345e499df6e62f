/*
 * Keeps string attributes per thread in one static map keyed by thread name, and every method is
 * synchronized on the class. Because the key is the name, threads that share a name share
 * attributes. A thread that reuses a name sees earlier values until clearThreadAttributes runs on
 * that thread.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.HashMap;

@GlideScriptable(name = "GlideThreadAttributes")
public class GlideThreadAttributes {
	/**
	 * Maps each thread name to a HashMap of attribute name to value.
	 */
	private static HashMap fThreadAttributes = new HashMap();
	
	public static synchronized void clearThreadAttributes() {
		Thread t = Thread.currentThread();
		if (fThreadAttributes.containsKey(t.getName())) {
			fThreadAttributes.remove(t.getName());
		}
	}
	
	@GlideScriptable
	public static synchronized void createThreadAttribute(String name, String value) {
		Thread t = Thread.currentThread();
		if (!fThreadAttributes.containsKey(t.getName())) {
			fThreadAttributes.put(t.getName(),new HashMap());	
		}
		HashMap attrs = (HashMap)fThreadAttributes.get(t.getName());
		attrs.put(name,value);
		fThreadAttributes.put(t.getName(),attrs);
	}
	
	public static synchronized String getThreadAttribute(String name) {
		return getThreadAttribute(Thread.currentThread(),name);
	}
	
	/**
	 * Returns null both when the thread has no attributes and when the name is absent.
	 */
	public static synchronized String getThreadAttribute(Thread t, String name) {
		HashMap attrs = getThreadAttributes(t);
		if (attrs == null) {
			return null;
		}
		return (String)attrs.get(name);
	}
	
	public static synchronized HashMap getThreadAttributes(Thread t) {
		if (!fThreadAttributes.containsKey(t.getName())) {
			return null;
		}
		// Returns the stored map itself, so changes made through it are seen by later lookups.
		return (HashMap)fThreadAttributes.get(t.getName());
	}
}
