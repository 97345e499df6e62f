/*
 * Converts a JSON node to a Number: numeric nodes keep Jackson's own number type, and text is
 * parsed as a BigDecimal.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectType;

import java.math.BigDecimal;

class TypeNumberConverter implements ITypeConverter<JsonNode,ComplexObjectType> {
	
	public TypeNumberConverter() {}

	@Override
	public Object convert(JsonNode node, ComplexObjectType type) throws ConverterException  {
		
		if ( nodeIsEmpty(node)) return null;
		
		if ( node.isNumber() ) return node.numberValue();
		
		try {
			// Text such as "1.50" keeps its scale as BigDecimal 1.50; non-numeric text throws.
			return new BigDecimal(node.asText());
		}
		catch ( NumberFormatException nfe ) {
			throw new ConverterException("Node cannot be converted to an Number");
		}
	}

}
