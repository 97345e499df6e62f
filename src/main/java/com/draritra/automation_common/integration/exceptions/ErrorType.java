package com.draritra.automation_common.integration.exceptions;

/**
 * Kinds of failure of an automation command, each with the exit code it reports.
 */
public enum ErrorType {

	/** The command did not complete in its time; 124 as the timeout(1) command reports it. */
	COMMAND_TIMEOUT(124);

	private final int fErrorCode;

	ErrorType(int errorCode) {
		fErrorCode = errorCode;
	}

	public int getErrorCode() {
		return fErrorCode;
	}
}
