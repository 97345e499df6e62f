/*
 * Turns a Date into its ISO-8601 instant text, keeping null as null.
 */
package com.draritra.cobject.serializer;

import java.util.Date;

public class ValueDateConverter implements IValueConverter<Date> {

	@Override
	public Object convert( Date value) throws ConverterException {
		
		return value == null ? null : value.toInstant().toString();
	}
}
