/*
 * An exception for union values; ComplexUnion throws it when a supplied type matches none of a
 * union's alternatives. Each constructor only passes its arguments on to ComplexObjectException.
 */
package com.draritra.cobject;

public class ComplexObjectUnionException extends ComplexObjectException {

	public ComplexObjectUnionException() {
	}

	public ComplexObjectUnionException(String message) {
		super(message);
	}

	public ComplexObjectUnionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ComplexObjectUnionException(Throwable cause) {
		super(cause);
	}

	public ComplexObjectUnionException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
