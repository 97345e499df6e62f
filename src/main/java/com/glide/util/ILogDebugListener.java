package com.glide.util;

/**
 * Told of each debug message the Log writes.
 */
public interface ILogDebugListener {

	void logDebugMessage(String message);
}
