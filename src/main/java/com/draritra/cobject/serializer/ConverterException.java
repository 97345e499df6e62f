package com.draritra.cobject.serializer;

/**
 * Thrown by a converter for a value it cannot convert.
 */
public class ConverterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConverterException(String message) {
		super(message);
	}

	/**
	 * Records the failed path (with the field name, when given) as an unknown type in the result.
	 */
	void captureConversionFailure(String fieldName, String path, SerializerResult result) {
		result.addUnknownType(fieldName == null || fieldName.isEmpty() ? path : path + "." + fieldName);
	}
}
