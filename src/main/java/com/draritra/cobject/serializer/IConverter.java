/*
 * Common base for both converter kinds, holding shared message and literal strings;
 * getConverterType tells ConverterFactory which registry, TYPE or VALUE, accepts a converter.
 */
package com.draritra.cobject.serializer;

interface IConverter {
	static final String UNSUPPORTED_CONVERT_OP = "Unsupported Operation for convert: ";
	static final String CANNOT_CONVERT_INSTANT = "Node cannot be converted to an Instant";
	static final String CANNOT_CONVERT_BOOLEAN = "Node cannot be converted to a Boolean";
	static final String CANNOT_CONVERT_NUMBER = "Node cannot be converted to an Number";
	static final String CANNOT_CONVERT_INTEGER = "Node cannot be converted to an Integer";
	static final String ZERO = "0";
	static final String ONE = "1";
	static final String TRUE = "true";
	static final String FALSE = "false";

	public enum ConverterType {
		TYPE,
		VALUE;
	}
	
	public ConverterType getConverterType();
}
