package com.draritra.edgeencryption.meta;

/**
 * Thrown when an encrypted value's metadata cannot be parsed.
 */
public class MetadataParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MetadataParsingException(String message) {
		super(message);
	}
}
