/*
 * Exception for malformed input that can carry the position where the problem was found.
 */
package com.glide.transform.transformer.exceptions;

public class InvalidStructureException extends TransformerException {
	private static final long serialVersionUID = 1L;
	
	private final int fIndex;

	public InvalidStructureException(String message, int index) {
		super(message);
		fIndex = index;
	}

	public InvalidStructureException(String message) {
		super(message);
		// -99 marks that the constructor received no index.
		fIndex = -99;
	}
	
	public int getIndex() {
		return fIndex;
	}
}
