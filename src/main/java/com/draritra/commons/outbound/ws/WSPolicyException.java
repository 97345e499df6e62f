package com.draritra.commons.outbound.ws;

/**
 * Unchecked exception for errors related to WS security policies.
 */
public class WSPolicyException extends RuntimeException {
	private static final long serialVersionUID = -2960533147232299821L;

	public WSPolicyException(String message) {
		super(message);
	}
	
	/**
	 * Keeps the cause so the underlying failure shows in stack traces.
	 */
	public WSPolicyException(String message, Throwable t) {
		super(message, t);
	}
}
