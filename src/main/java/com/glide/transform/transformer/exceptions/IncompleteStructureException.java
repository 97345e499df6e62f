/*
 * Signals that source data lacks a part needed to fill a target column, optionally keeping that
 * column's name for the message.
 */
package com.glide.transform.transformer.exceptions;

public class IncompleteStructureException extends TransformerException {
	private static final long serialVersionUID = 1L;

	String fColumnName;

	public IncompleteStructureException(Throwable cause) {
		super(cause);
	}

	public IncompleteStructureException(String message) {
		super(message);
	}

	public IncompleteStructureException(String columnName, Throwable cause) {
		super(cause);
		fColumnName = columnName;
	}
	
	/**
	 * Without a column name, the text or cause given to the constructor.
	 */
	@Override
	public String getMessage() {
		// A stored column name replaces any cause text, e.g. column "price" gives "Supplied object
		// structure is incomplete, failing to populate price".
		return null == fColumnName ? super.getMessage() : "Supplied object structure is incomplete, failing to populate " + fColumnName; 
	}
}
