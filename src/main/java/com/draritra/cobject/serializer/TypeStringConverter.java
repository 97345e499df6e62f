/*
 * Converts a JSON node to a String.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectType;

class TypeStringConverter implements ITypeConverter<JsonNode,ComplexObjectType> {
	
	public TypeStringConverter() {}

	@Override
	public Object convert(JsonNode node, ComplexObjectType type) throws ConverterException  {
		
		if ( nodeIsEmpty(node)) return null;
		
		try {
			// Text nodes give their raw text; any other node gives its JSON form, e.g. the object
			// {"a":1} becomes that literal string.
			return node.isTextual() ? node.asText() : node.toString();
		}
		catch ( Exception e ) {
			throw new ConverterException("Deserialization conversion failed: "+e);
		}
	}
}
