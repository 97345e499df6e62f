package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Defines an object that can convert values of type T1 according to a type of type T2.
 */
public interface ITypeConverter<T1, T2> extends IConverter {
	/**
	 * Convert the provided value to the provided type.
	 * @param value - The value to convert
	 * @param type - The type to convert the value to
	 * @return The object that the value was converted into.
	 * @throws ConverterException Any issues that occur during the converting operation.
	 */
	public Object convert(T1 value, T2 type) throws ConverterException;
	
	/**
	 * Type converters are registered under a type name in ConverterFactory.
	 */
	@Override
	public default ConverterType getConverterType() {
		return IConverter.ConverterType.TYPE;
	}

	/**
	 * Only null or a zero-length string counts as empty, so " " is not empty.
	 */
	public default boolean valueIsEmpty(String value) {
		return (value == null || value.length() == 0);
	}
	/**
	 * node must not be null. Empty means a JSON null or "" only.
	 */
	public default boolean nodeIsEmpty(JsonNode node) {
		return (node.isNull() || (node.isTextual() && node.asText().length() == 0) );
	}

}
