/*
 * Checked exception thrown when an SQL identifier cannot be escaped.
 */
package com.glide.transform.sql;

public class SQLEscapeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SQLEscapeException(String message) {
		super(message);
	}

}
