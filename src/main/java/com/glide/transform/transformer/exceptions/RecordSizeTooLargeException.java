/*
 * Signals a full record larger than the configured buffer limit; the message is built from the
 * stored limit.
 */
package com.glide.transform.transformer.exceptions;

public class RecordSizeTooLargeException extends TransformerException {
	private static final long serialVersionUID = 1L;

	final int fMaxSize;
	
	/**
	 * No text goes to the superclass; getMessage builds it on demand.
	 */
	public RecordSizeTooLargeException(int maxSize) {
		fMaxSize = maxSize;
	}
	
	@Override
	public String getMessage() {
		return "Size of full record exceeds configured max buffer allocation of " + fMaxSize + " bytes";
	}
}
