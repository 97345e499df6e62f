package com.glide.util;

import java.util.Map;

/**
 * Thrown when template parameters fail their validators; holds the names and values that failed.
 */
public class InvalidParameterException extends Exception {

	private final Map fInvalidParameters;

	public InvalidParameterException(Map invalidParameters) {
		super("Invalid parameters: " + invalidParameters);
		fInvalidParameters = invalidParameters;
	}

	public Map getInvalidParameters() {
		return fInvalidParameters;
	}
}
