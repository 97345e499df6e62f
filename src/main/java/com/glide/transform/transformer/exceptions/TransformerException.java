package com.glide.transform.transformer.exceptions;

/**
 * Checked base type of the transformer's exceptions, so one catch handles them all.
 */
public class TransformerException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransformerException() {
		super();
	}

	public TransformerException(String message) {
		super(message);
	}

	public TransformerException(Throwable cause) {
		super(cause);
	}

	public TransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}
