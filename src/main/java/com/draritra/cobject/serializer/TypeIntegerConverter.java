/*
 * Converts a JSON node to an Integer, taking int nodes directly and otherwise parsing the node's
 * text.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectType;

class TypeIntegerConverter implements ITypeConverter<JsonNode,ComplexObjectType> {
	
	public TypeIntegerConverter() {}

	@Override
	public Object convert(JsonNode node, ComplexObjectType type) throws ConverterException  {
		
		if ( nodeIsEmpty(node) ) return null;
		
		if ( node.isInt()) return new Integer(node.intValue());
		
		try {
			// Text of longs or decimals fails here, e.g. 3000000000 or 4.0, and becomes a
			// ConverterException.
			return Integer.valueOf(node.asText());
		}
		catch ( NumberFormatException nfe ) {
			throw new ConverterException("Node cannot be converted to an Integer");
		}
	}
}
