package com.glide.util;

/**
 * Told of each warning the Log writes.
 */
public interface ILogWarningListener {

	void logWarningMessage(String message);
}
