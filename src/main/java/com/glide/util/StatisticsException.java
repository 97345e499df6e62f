package com.glide.util;

/**
 * Statistics related exception.
 */
public class StatisticsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new StatisticsException with the specified cause.
	 * @param cause
	 */
	public StatisticsException(String cause) {
		super(cause);
	} // c'tor
} // class StatisticsException
