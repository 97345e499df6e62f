package com.draritra.commons.networks;

/**
 * <p>The result of an authentication attempt together with its error message.</p>
 */
public class AuthenticationResult {
	/**
	 * Both fields are set once in the constructor and never change. The message is kept as given,
	 * null included.
	 */
	private final boolean fResult;
	private final String fErrorMessage;

	public AuthenticationResult(final boolean pResult, final String pErrorMessage) {
		fResult = pResult;
		fErrorMessage = pErrorMessage;
	}

	public boolean getResult() {
		return fResult;
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}
}
