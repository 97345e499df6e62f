/*
 * Jackson deserializer that rebuilds a ComplexValueList from either of two layouts. The typed form
 * is {"$n": name, "$cvl": [...]}, whose entries wrap {"$cvli": {"$c": class, "$v": value}}. The
 * simple form is a bare array, or a one-field object whose key names it. It needs the
 * SerializerResult stored under the "ctx" attribute, which supplies the mapper and collects
 * conversion failures. Typed entries are resolved through a whitelisted class loader and read with
 * the mapper, while untyped entries become nested lists, maps and converted leaves.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.glide.util.WhitelistedClassLoader;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexValue;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.impl.NullComplexValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * De-serializes ComplexValueList given json.<br/>
 */
public class ComplexValueListJsonDeserializer extends StdDeserializer<ComplexValueList> {

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_CONVERTER = "DefaultConverter";
    private static final String PATH_START = "[";
    private static final String PATH_END = "]";

	//shared collection type, created lazily
	private static ComplexObjectCollectionType COLLECTION_TYPE;

	protected ComplexValueListJsonDeserializer(Class<ComplexValueList> t) {
		super(t);
	}
	
	@Override
	public ComplexValueList deserialize(JsonParser p, DeserializationContext	jsonCtx) throws IOException {
		
		// Without this attribute there is no mapper and nowhere to record failures, so reading
		// stops here.
		SerializerResult ctx = (SerializerResult)jsonCtx.getAttribute("ctx");
		if (ctx == null){
			throw new IllegalStateException("Undefined context!");
		}
		
		JsonNode tree = p.getCodec().readTree(p);
		if (tree == null){
			return null;
		}
		// Only an object holding $cvl is the typed layout. An array, or an object without $cvl,
		// goes down the simple path: for example {"items":[1,2]} becomes a list named items.
		JsonNode arrayNode = tree.isObject() ? tree.get("$cvl") : null;
		
		//an object holding the list token carries the name and the list value
		return arrayNode == null
								? fromJsonComplexValueList(tree, ctx)
								: deserializedComplexValueList(arrayNode, tree.get("$n"), ctx);
	}

	private ComplexValueList deserializedComplexValueList(JsonNode arrayNode, JsonNode nameNode, SerializerResult ctx) throws IOException  {
		if (!arrayNode.isArray()) {
			throw new IllegalStateException ("ComplexValueList expected Array");
		}
		
		// The name stays null when the typed layout had no $n field, which is how an unnamed list
		// is written.
		return writeList(nameNode == null ? null : nameNode.asText(), arrayNode, "$", ctx);
	}
	
	private ComplexValueList fromJsonComplexValueList(final JsonNode arrayNode, SerializerResult ctx) throws IOException {

		String name = null;
		
		JsonNode arrayNodeV = arrayNode;
		
		if (arrayNode.isObject()) {

			// An object wrapper must hold exactly one field, and its key becomes the list name, so
			// both {} and {"a":[],"b":[]} are rejected.
			if (arrayNode.size() != 1) {
				throw new IllegalStateException("ComplexValueList expected 1 named field in object");
			}
	
			Map.Entry<String,JsonNode> fieldEntry = arrayNode.fields().next();
			name = fieldEntry.getKey();
			arrayNodeV = fieldEntry.getValue();
		}
		if (!arrayNodeV.isArray()) {
			throw new IllegalStateException ("ComplexValueList expected Array");
		}
		
		return writeList(name, arrayNodeV, "$", ctx);
	}

	private static ComplexValueList writeList(String name, JsonNode listNode, String path, SerializerResult ctx) throws IOException {

		ComplexValueList cvl = new ComplexValueList(name, getCollectionType());
		Iterator<JsonNode> listElements = listNode.elements();
		while(listElements.hasNext()) {
			JsonNode listEntry = listElements.next();
			JsonNode complexValueNode = listEntry == null ? null : listEntry.get("$cvli");

			// A JSON null entry becomes NullComplexValue. An entry without $cvli is converted
			// structurally, with a path built from its index (the third entry gets [2], since size
			// is read before the add). An entry with $cvli is decoded as a typed value.
			IComplexValue cv = (listEntry==null || listEntry.isNull() ? NullComplexValue.INSTANCE
													: (complexValueNode == null
															? ComplexValue.complexValueFor(writeSimpleParent(listEntry, toPath(cvl.size()), ctx))
															: getComplexValue(complexValueNode, getMap(ctx))));

			//now add the entry
			cvl.add(cv);

		}
		return cvl;
	}
	
	/**
	 * Recursively turns JSON into plain Java values: arrays into lists, objects into
	 * LinkedHashMaps that keep field order, and scalars through the default converter. A child
	 * whose result is null is dropped.
	 */
	private static Object writeSimpleParent(JsonNode tree, String path, SerializerResult ctx) throws IOException {
		
		if (tree.isNull()) {
			return NullComplexValue.INSTANCE;
		}
		
		if (tree.isArray()) {
			List list = new ArrayList<>();
			
			for (JsonNode subNode : tree){
				
				// Every array child shares the wildcard path, e.g. [0].*, so a failure report does
				// not name the inner element index.
				String childPath = path + ".*";
				
				Object v = writeSimpleParent(subNode, childPath, ctx);
				
				if (v != null) {
					list.add(v);
				}
			}
			return list;
		}

		if (tree.isObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Iterator<String> it = tree.fieldNames(); it.hasNext();){
				String k = it.next();
				// For example, field a inside entry [1] gets the path [1].a.
				String childPath = path + "." + k;
				JsonNode subNode = tree.get(k);
				Object v = writeSimpleParent(subNode, childPath, ctx);
				if (v != null) {
					map.put(k, v);
				}
			}
			return map;
		}
		
		//leaf
		
		try {
			return ConverterFactory.getTypeConverterFor(DEFAULT_CONVERTER).convert(tree, null);
		} catch (ConverterException ce){
			// A failed leaf conversion is recorded against its path in the result, and the raw
			// text is kept instead, so one bad value does not abort the whole list.
			ce.captureConversionFailure(null, path, ctx);
			return tree.asText();
		}
	}
	
	private static IComplexValue getComplexValue(JsonNode node, SerializationMap map) throws IOException {
		
		JsonNode classNode = node.get("$c");
		// A missing or non-text class name, or a missing or null value, yields NullComplexValue
		// rather than an error.
		if  (classNode == null || classNode.isNull() || !(classNode.isTextual())) {
			return NullComplexValue.INSTANCE;
		}
		
		JsonNode valueNode = node.get("$v");
		if (valueNode == null || valueNode.isNull()){
			return NullComplexValue.INSTANCE;
		}
		
		Class clazz;
		try {
			// The class name comes from the JSON itself, so it is resolved only through the
			// whitelisted loader, and lookup failures surface as SerializationException.
			clazz = WhitelistedClassLoader.get().getClass(classNode.textValue());
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException cnfe) {
			throw new SerializationException(cnfe);
		}

		String json;
		if (valueNode.isContainerNode()) {
			 json = map
					 	.writeString(valueNode);
			 // An object value is taken to be a full envelope: it is written back to text and
			 // passed to ComplexObjectSerializer.deserialize with its default mapper. An array
			 // falls through and is read below as the named class.
			 if (!valueNode.isArray()) {
				SerializerResult result = ComplexObjectSerializer.deserialize(json);
				return result.getComplexObject();
			}
		} else {
			if (valueNode.isTextual()) {
				// A text scalar is written back out as JSON text so readValue can parse it.
				// Numbers and booleans are already valid JSON text as they stand.
				json = jsonify(valueNode.asText(), map);
			} else {
				json = valueNode.asText();
			}
		}

		Object valueObject = map.readValue(json, clazz);

		// Values that are already complex are returned as they are, a List is tagged with the LIST
		// namespace, and anything else goes through complexValueFor.
		if (valueObject instanceof ComplexObject || valueObject instanceof ComplexValue) {
			return (IComplexValue)valueObject;
		}

		if (valueObject instanceof List) {
			return new ComplexValue(ComplexObjectNamespace.LIST, valueObject);
		}

		return ComplexValue.complexValueFor(valueObject);
	}
	
	private static SerializationMap getMap(SerializerResult ctx) {
		// Falls back to the shared MAPPER when the result carries no map.
		return ctx.getMap() == null ? SerializerUtil.MAPPER : ctx.getMap();
	}

	private static String jsonify(String value, SerializationMap map) throws IOException {
		return map.writeString(value);
	}
	
	private static String toPath(int index){
		return PATH_START + index + PATH_END;
	}
	
	/**
	 * Returns the shared collection type, creating it on first use
	 * @return
	 */
	static private ComplexObjectCollectionType getCollectionType(){
		// Built on first use and then reused for every list this class reads.
		if (COLLECTION_TYPE == null){
			COLLECTION_TYPE = ComplexObjectCollectionType.create().build();
		}
		
		return COLLECTION_TYPE;
	}
}
