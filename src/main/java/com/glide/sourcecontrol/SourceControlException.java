/*
 * Checked exception for source control failures. Besides the usual message and cause, it can carry
 * an ISourceControlConstants.ErrorCode, and the constructors accept these three in different
 * combinations.
 */
package com.glide.sourcecontrol;

public class SourceControlException extends Exception {
	private static final long serialVersionUID = -1900414231151323870L;

	/**
	 * Stays null when the exception is built by a constructor that takes no error code, so callers
	 * of getErrorCode must handle null.
	 */
	private ISourceControlConstants.ErrorCode fErrorCode;


	public SourceControlException(Throwable throwable) {
		super(throwable);
	}

	public SourceControlException(String string) {
		super(string);
	}

	public SourceControlException(ISourceControlConstants.ErrorCode errorCode) {
		super();
		fErrorCode = errorCode;
	}

	public SourceControlException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public SourceControlException(Throwable throwable, ISourceControlConstants.ErrorCode errorCode) {
		super(throwable);
		fErrorCode = errorCode;
	}

	public SourceControlException( ISourceControlConstants.ErrorCode errorCode, String string) {
		super(string);
		fErrorCode = errorCode;
	}

	public SourceControlException(ISourceControlConstants.ErrorCode errorCode, String string, Throwable throwable) {
		super(string, throwable);
		fErrorCode = errorCode;
	}

	public ISourceControlConstants.ErrorCode getErrorCode() {
		return fErrorCode;
	}

}
