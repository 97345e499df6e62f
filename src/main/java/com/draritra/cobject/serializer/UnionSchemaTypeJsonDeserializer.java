/*
 * Reads a union schema type from a JSON object with id, discriminator, kind and types fields, the
 * layout UnionSchemaTypeJsonSerializer writes. The Jackson method reads the whole tree and hands
 * each field to a helper. Each member of types is written to a string with the shared MAPPER, read
 * into a LinkedHashMap and passed to ComplexObjectSchemaTranslator for its schema type. The static
 * methods run a JSON string through a SerializationMap, by default SerializerUtil.MAPPER, where
 * this deserializer is registered.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectUnionSchemaType;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnionSchemaTypeJsonDeserializer extends StdDeserializer<ComplexObjectUnionSchemaType> {

	private static final long serialVersionUID = 1L;

	protected UnionSchemaTypeJsonDeserializer(Class<ComplexObjectUnionSchemaType> t) {
		super(t);
	}
	

	public static ComplexObjectUnionSchemaType deserialize(String json) throws IOException {
		
		return deserialize(json,SerializerUtil.MAPPER);
	}
	
	public static ComplexObjectUnionSchemaType deserialize(String json,SerializationMap map) throws IOException {
		
		if ( json == null ) throw new IllegalStateException(SerializerUtil.UNDEF_JSON);
		
		return (ComplexObjectUnionSchemaType)map.readValue(json,ComplexObjectUnionSchemaType.class);
	}

	@Override
	public ComplexObjectUnionSchemaType deserialize(JsonParser p, DeserializationContext jsonCtx) throws IOException {
		
		// Missing fields give null nodes, which each helper maps to null or an empty result, so
		// even an empty object yields a type; the UNION constant is always passed as the type and
		// the last constructor argument is always null.
		JsonNode tree = p.getCodec().readTree(p);
		
		String [] nameParts = getNameParts(tree.get("id"));
		
		return new ComplexObjectUnionSchemaType(nameParts[0], 
				nameParts[1], 
				ComplexObjectUnionSchemaType.UNION,
				getUnionTypes(tree.get("types")),
				getDiscriminatorPath(tree.get("discriminator")),
				getUnionKind(tree.get("kind")),
				null);
	}
	
	private static PathSegment getDiscriminatorPath(JsonNode discNode) {
		
		if (discNode == null || !discNode.isTextual()) {
			return null;
		}
		
		return PathSegment.segmentFor(discNode.asText());
		
	}
	
	/**
	 * Splits id at the first colon: "ns:Shape" gives ["ns", "Shape"], "a:b:c" gives ["a", "b:c"],
	 * and "Shape" or ":Shape" give [null, "Shape"]. A missing or non-text id, or text that
	 * StringUtil.nil reports, leaves both parts null.
	 */
	private static String[] getNameParts(JsonNode nameNode) {
		
		String [] nameParts = new String[2];
		
		if ( nameNode == null || !nameNode.isTextual()) return nameParts;
		
		String nameNodeText = nameNode.asText();
		
		if ( StringUtil.nil(nameNodeText)) return nameParts;
		
		int separatorPosition = nameNodeText.indexOf(":");
		
		nameParts[1] = nameNodeText.substring(separatorPosition+1);
		
		if ( separatorPosition > 0 ) nameParts[0] = nameNodeText.substring(0,separatorPosition);
		
		return nameParts;
	}
	
	/**
	 * Keeps the JSON field order of the members; a missing or JSON null node gives an empty map.
	 */
	private static Map<String, ComplexObjectSchemaType> getUnionTypes(JsonNode typeNode) throws IOException {
		
		Map<String,ComplexObjectSchemaType> unionTypes = new LinkedHashMap<>();
		
		if ( typeNode == null || typeNode.isNull() ) return unionTypes;
		
		Iterator<Map.Entry<String,JsonNode>> fields = typeNode.fields();
		
		while ( fields.hasNext() ) {
			Map.Entry<String,JsonNode> field = fields.next();
			
			String name = field.getKey();
			JsonNode schemaElement = field.getValue();
			
			unionTypes.put(name, nodeToSchema(schemaElement));
		}
		
		return unionTypes;
	}
	
	/**
	 * Only the exact, case-sensitive names match; any other text gives null.
	 */
	private static ComplexObjectUnionSchemaType.UnionKind getUnionKind(JsonNode kindNode) {

		if ( kindNode == null || !kindNode.isTextual() ) return null;
		
		return "ONE_OF".equals(kindNode.asText()) ? ComplexObjectUnionSchemaType.UnionKind.ONE_OF :
			   "ANY_OF".equals(kindNode.asText()) ? ComplexObjectUnionSchemaType.UnionKind.ANY_OF : null;
	}
	
	private static String nodeToString(JsonNode node) throws IOException {
		
		return SerializerUtil.MAPPER.writeString(node);
	}
	
	/**
	 * Round-trips the node through a JSON string because the translator takes a map, not a tree.
	 */
	private static LinkedHashMap<String,Object> nodeToMap(JsonNode node) throws IOException {
		return SerializerUtil.MAPPER.readValue(nodeToString(node), LinkedHashMap.class);
	}
	
	private static ComplexObjectSchemaType nodeToSchema(JsonNode node) throws IOException {
		
		return new ComplexObjectSchemaTranslator().deserialize(nodeToMap(node)).getType();
	}
}
