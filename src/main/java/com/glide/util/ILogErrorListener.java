package com.glide.util;

/**
 * Told of each error the Log writes.
 */
public interface ILogErrorListener {

	void logErrorMessage(String message);

	void logErrorMessage(String message, Throwable t);
}
