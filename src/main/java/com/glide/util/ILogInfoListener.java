package com.glide.util;

/**
 * Told of each info message the Log writes.
 */
public interface ILogInfoListener {

	void logInfoMessage(String message);
}
