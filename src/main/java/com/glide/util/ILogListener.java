package com.glide.util;

/**
 * Told of every message the Log writes.
 */
public interface ILogListener {

	void logMessage(String message);
}
