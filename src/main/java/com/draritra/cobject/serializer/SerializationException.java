package com.draritra.cobject.serializer;

/**
 * Thrown when a value cannot be serialized or deserialized.
 */
public class SerializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(Throwable cause) {
		super(cause);
	}
}
