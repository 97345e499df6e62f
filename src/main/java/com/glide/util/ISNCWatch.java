package com.glide.util;

/**
 * A stop watch that can write its time to the log.
 */
public interface ISNCWatch {

	void log(String message);
}
