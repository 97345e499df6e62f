/*
 * Converts a JSON node to an Instant: integral numbers are read as epoch milliseconds, and text is
 * parsed as an ISO-8601 instant or, failing that, by java.util.Date's legacy string parser.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectType;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

class TypeDateConverter implements ITypeConverter<JsonNode,ComplexObjectType> {
	
	public TypeDateConverter() {}

	@Override
	public Object convert(JsonNode node, ComplexObjectType type) throws ConverterException {
		
		if ( nodeIsEmpty(node) ) return null;
		
		try {
			if ( node.isLong() ) {
				// Treat as milliseconds since epoch
				return Instant.ofEpochMilli(node.longValue());
			} else if ( node.isInt() ) {
				// Assume millisecond value
				return Instant.ofEpochMilli(node.intValue());
			} else if ( node.textValue() == null ) {
				// Non-integral numbers, booleans and other non-text nodes are rejected here.
				throw new ConverterException("Node cannot be converted to an Instant");
			} else return Instant.parse(node.textValue());
		}
		catch (DateTimeParseException e) {
			try {
				// Fallback for text that Instant.parse rejects; an IllegalArgumentException from
				// Date.parse becomes a ConverterException.
				return Instant.ofEpochMilli(Date.parse(node.textValue()));
			}
			catch ( DateTimeParseException | IllegalArgumentException dtpe2 ) {
				throw new ConverterException("Node cannot be converted to an Instant");
			}
		}
	}

}
