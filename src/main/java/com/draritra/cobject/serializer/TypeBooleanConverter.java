/*
 * Converts a JSON node to a Boolean, accepting JSON booleans, the words true and false in any
 * case, and numbers.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectType;

class TypeBooleanConverter implements ITypeConverter<JsonNode,ComplexObjectType> {
	
	public TypeBooleanConverter() {}

	@Override
	public Object convert(JsonNode node, ComplexObjectType type) throws ConverterException  {
		
		if ( nodeIsEmpty(node) ) return null;
		
		if ( node.isBoolean()) return new Boolean(node.asBoolean());
		
		String nodeText = node.asText();
		
		if ( "true".equalsIgnoreCase(nodeText) || "false".equalsIgnoreCase(nodeText) ) {
			return Boolean.valueOf(nodeText);
		} else if ("0".equals(nodeText)) {
			return new Boolean(false);
		} else if ( node.isNumber() ) {
			return new Boolean(true);
		} else {
			throw new ConverterException("Node cannot be converted to a Boolean");
		}
	}

}
