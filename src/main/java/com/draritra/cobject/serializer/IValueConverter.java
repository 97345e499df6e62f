package com.draritra.cobject.serializer;

/**
 * Defines an object that can convert values of type T.
 */
public interface IValueConverter<T> extends IConverter {
	/**
	 * Convert the provided value.
	 * @param value - The value to convert
	 * @return The object that the value was converted into.
	 * @throws ConverterException Any issues that occur during the converting operation.
	 */
	public Object convert(T value) throws ConverterException;

	/**
	 * Value converters are registered under a Java class in ConverterFactory.
	 */
	@Override
	public default ConverterType getConverterType() {
		return IConverter.ConverterType.VALUE;
	}

}
