/*
 * Exception for a path that cannot be used; the three-argument constructor builds its message from
 * the path and the column it was meant to fill.
 */
package com.glide.transform.transformer.exceptions;

public class InvalidPathException extends TransformerException {
	private static final long serialVersionUID = 1L;

	public InvalidPathException(String message) {
		super(message);
	}

	public InvalidPathException(Throwable cause) {
		super(cause);
	}

	public InvalidPathException(String path, String columnName, Throwable cause) {
		// A null column name gives just "Invalid Path 'a/b'."; otherwise the column name is
		// appended after the path.
		this(null == columnName
				? "Invalid Path '" + path + "'." 
				: "Invalid Path '" + path + "' specified to populate " + columnName, 
				cause);
	}
	
	public InvalidPathException(String message, Throwable cause) {
		super(message, cause);
	}
}
