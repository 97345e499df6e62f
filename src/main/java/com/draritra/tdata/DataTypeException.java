/*
 * Unchecked error for a value that cannot be converted to a requested type, or for any other data
 * problem with a message.
 */
package com.draritra.tdata;

import java.lang.reflect.Type;

public class DataTypeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	
	public DataTypeException(IDataValue value,Type targetType) {
		super(String.format("cannot convert or express %s as %s", value, targetType));
	}
	public DataTypeException(String message) {
		super(message);
	}
}
