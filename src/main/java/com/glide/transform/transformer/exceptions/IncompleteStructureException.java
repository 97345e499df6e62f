package com.glide.transform.transformer.exceptions;

/**
 * Carries an optional column name; only the column-name constructor sets it.
 */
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
	 * Returns null unless a column name was supplied, whatever text was passed to the superclass.
	 */
	@Override
	public String getMessage() {
		return null == fColumnName ? null : "Supplied object structure is incomplete, failing to populate " + fColumnName; 
	}
}
