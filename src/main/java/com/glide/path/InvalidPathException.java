package com.glide.path;

/**
 * Thrown for a path or path segment that cannot be parsed or is not valid where it is used.
 */
public class InvalidPathException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public InvalidPathException() {
		super();
	}

	public InvalidPathException(String message) {
		super(message);
	}
}
