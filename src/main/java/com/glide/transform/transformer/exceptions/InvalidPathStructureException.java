/*
 * Invalid-path subtype for paths whose structure is wrong, built from a message only.
 */
package com.glide.transform.transformer.exceptions;

public class InvalidPathStructureException extends InvalidPathException {

	public InvalidPathStructureException(String message) {
		super(message);
	}
}
