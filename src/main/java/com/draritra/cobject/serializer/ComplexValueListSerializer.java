package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.glide.script.RhinoEnvironment;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexValueList;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.json.JsonParser;

/**
 * A set of static methods to allow serialization/deserialization of a ComplexValueList.
 * For convenience, you will find methods for working with JavaScript Objects.
 * It is assumed that the JS object is a JSON object so it simply parses as a String.
 */
public final class ComplexValueListSerializer {

	/**
	 * Only static methods are exposed, so no instances are created.
	 */
	private ComplexValueListSerializer() {
    }
	
	/**
	 * @param json A JSON string
	 * @return An {@link SerializerResult} with  {@link ComplexValueList}
	 * @throws IOException On any errors parsing that might occur.
	 */
    public static SerializerResult deserialize(String json)
    		throws IOException {
        return deserialize(json, SerializerUtil.MAPPER);
    }

    /**
     * @param json A JSON string
     * @param map The map used to read the JSON.
     * @return An {@link SerializerResult} with  {@link ComplexValueList}
     * @throws IOException On any errors parsing that might occur.
     */
    public static SerializerResult deserialize(String json, SerializationMap map)
    		throws IOException {
    	// A null json string fails fast with IllegalStateException, unlike serialize, which uses
    	// IllegalArgumentException for a null list.
    	if(json == null) {
    		throw new IllegalStateException("Undefined json!");
    	}
		// The result is always typed as the LIST namespace, whatever the JSON holds.
		SerializerResult res = new SerializerResult(ComplexObjectNamespace.LIST);
		// The map is set before the read because the result is handed to the reader and is
		// reachable during deserialization.
		res.setMap(map);
		ComplexValueList list = (ComplexValueList)map.read(res, ComplexValueList.class, json);
		res.setComplexValueList(list);
		return res;

    }

    /**
     * @param cvl - The {@link ComplexValueList} to serialize.
     * @return A {@link SerializerResult} with the JSON as a String.
     * @throws IOException On any errors parsing that might occur.
     * @throws IllegalArgumentException If the CVL is null.
     */
    public static SerializerResult serialize(IComplexValueList cvl)
    		throws IOException {
        return serialize(cvl, SerializerUtil.MAPPER);
    }

    /**
     * @param cvl - The {@link ComplexValueList} to serialize.
     * @param map The map used to write the JSON.
     * @return A {@link SerializerResult} with the JSON as a String.
     * @throws IOException On any errors parsing that might occur.
     * @throws IllegalArgumentException If the CVL is null.
     */
    public static SerializerResult serialize(IComplexValueList cvl, SerializationMap map)
    		throws IOException {
        return serialize(cvl, map, false);
    }

    /**
     * @param cvl - The {@link ComplexValueList} to serialize.
     * @param map The map used to write the JSON.
     * @return A {@link SerializerResult} with the JSON as a String.
     * @throws IOException On any errors parsing that might occur.
     * @throws IllegalArgumentException If the CVL is null.
     */
    public static SerializerResult serialize(IComplexValueList cvl, SerializationMap map, boolean simpleFormat)
    		throws IOException {
    	if(cvl == null) {
			throw new IllegalArgumentException("Undefined complex value list!");
		}
		try {
			// The thread-local context keeps the first result type set on it, so a nested call on
			// the same thread does not replace the outer result.
			SerializerContext ctx = SerializationContext.getContext(cvl.getType());
			// This is set on every call, so the flag from a previous call on this thread is
			// overwritten.
			ctx.setSimpleJson(simpleFormat);
			String json = map.writeString(ctx, cvl);
			// The result comes from the context, so anything recorded on it during the write is
			// returned with the JSON.
			SerializerResult result = ctx.getResult(); 
			result.setJson(json);
			return result;
		} finally {
			// The thread-local context is cleared even on failure. Otherwise the next call on this
			// thread would reuse the old result and path, because setResultType ignores later
			// types.
			SerializationContext.removeContext();
		}
	}

    /**
     * Serializes the whole list, parses it back into a tree and keeps only the element at index.
     * The other fields of the result still describe the whole list.
     */
    private static SerializerResult serializeListItem(IComplexValueList cvl, SerializationMap map, boolean simpleFormat, int index)
    		throws IOException {
    	
    	SerializerResult result = serialize(cvl, map, simpleFormat);
		String listJson = result.getJson();
		JsonNode tree = (JsonNode)map.read(result, JsonNode.class, listJson);
		result.setJson(getIndexedNodeAsJson(tree, index));
		return result;
    }

	/**
	 * Accepts either a bare array or an object with exactly one field whose value is the array.
	 * For example, {"list":[10,20]} with index 1 gives "20".
	 */
	private static String getIndexedNodeAsJson(JsonNode arrayNode, int index) throws IOException {
		if(arrayNode.isObject()) {
			if(arrayNode.size() != 1) {
				throw new IllegalStateException("ComplexValueList expected 1 named field in object");
			}
			Iterator<Map.Entry<String, JsonNode>> elements = arrayNode.fields();
			Map.Entry<String, JsonNode> fieldEntry = elements.next();
			arrayNode = fieldEntry.getValue();
		}
    	if(!arrayNode.isArray()) {
			throw new IllegalStateException("ComplexValueList expected Array");
		}

        // The index is not checked here; callers check it against the list size first.
        return arrayNode.get(index).toString();
	}

    public static SerializerResult fromJson(String json)
    		throws IOException {
		return fromJson(json, SerializerUtil.MAPPER);
    }

    public static SerializerResult fromJson(String json, SerializationMap map)
    		throws IOException {
		return fromJson0(json, ComplexObjectNamespace.LIST, map);
    }

	/**
	 * json is checked before schemaType, so a call with both null reports the json.
	 */
	private static SerializerResult fromJson0(String json, ComplexObjectType schemaType, SerializationMap map)
			throws IOException {
		if(json == null) {
			throw new IllegalStateException("Undefined json!");
		}
		if(schemaType == null) {
			throw new IllegalStateException("Undefined schema!");
		}
		SerializerResult res = new SerializerResult(schemaType);
		res.setMap(map);
		ComplexValueList list = (ComplexValueList)map.read(res, ComplexValueList.class, json);
		res.setComplexValueList(list);
		return res;
	}

    /**
     * @param cvl - The ComplexValueList to serialize.
     * @return A {@link SerializerResult} with the JSON as a String.
     * @throws IOException On any parsing errors.
     * @throws IllegalArgumentException The complex value list is null.
     */
    public static SerializerResult toJson(IComplexValueList cvl) throws IOException {
    	return toJson(cvl, SerializerUtil.MAPPER);
    }
    
    /**
     * @param cvl - The ComplexValueList to serialize.
     * @param map The map used to write the JSON.
     * @return A {@link SerializerResult} with the JSON as a String.
     * @throws IOException On any parsing errors.
     * @throws IllegalArgumentException The complex value list is null.
     */
    public static SerializerResult toJson(IComplexValueList cvl, SerializationMap map) throws IOException {
    	// toJson always uses the simple format; serialize without a flag uses the full format.
    	return serialize(cvl, map, true);
    }

    /**
     * Gets just the List object at the specified index. 
     * @param index - The index of the object to retrieve.
     * @param cvl - The CVL to retrieve from.
     * @return A {@link SerializerResult} with a string that is the JSON.
     * @throws IOException On any parsing error.
     * @throws SerializationException Invalid list index.
     */
    public static SerializerResult toJson(IComplexValueList cvl, int index) throws IOException {
    	return toJson(cvl, SerializerUtil.MAPPER, index);
    }

    /**
     * Gets just the List object at the specified index. 
     * @param index - The index of the object to retrieve.
     * @param cvl - The CVL to retrieve from.
     * @param map The map used to write and read the JSON.
     * @return A {@link SerializerResult} with a string that is the JSON.
     * @throws IOException On any parsing error.
     * @throws SerializationException Invalid list index.
     */
    public static SerializerResult toJson(IComplexValueList cvl, SerializationMap map, int index) throws IOException {
		// Valid indexes run from 0 to size - 1. For a list of 3, index 3 or -1 throws
		// SerializationException.
		if (index >= 0 && index < cvl.size()) {
			return serializeListItem(cvl, map, true, index);
		} else {
			throw new SerializationException("Invalid list index: " + index);
		}
    }

    /**
     * Deserializes the JSON as an Object to a ComplexValueList.
     * @param jsObj - A JS Object containing the JSON.
     * @return A {@link SerializerResult} with the {@link ComplexValueList}.
     * @throws IOException On any parsing exceptions.
     */
    public static SerializerResult fromJSObject(Object jsObj) throws IOException {
    	// The JS object is always written with the default mapper, then read back as a LIST.
    	return fromJson(SerializerUtil.MAPPER.writeString(jsObj));
    }

    /**
     * Serializes the {@link ComplexValueList} to a JavaScript to a JSON Object.
     * @param cvl - The {@link ComplexValueList} to serialize.
     * @return JS Object
     * @throws IOException On any parsing exceptions
     * @throws JsonParser.ParseException If the JSON cannot be parsed into a JS Object.
     * @throws IllegalArgumentException The complex value list is null.
     */
    public static Object toJSObject(IComplexValueList cvl)
    		throws IOException, JsonParser.ParseException {
        return toJSObject(cvl, SerializerUtil.MAPPER);
    }

    /**
     * Serializes the {@link ComplexValueList} to a JavaScript to a JSON Object.
     * @param cvl - The {@link ComplexValueList} to serialize.
     * @param map The map used to write the JSON.
     * @return JS Object
     * @throws IOException On any parsing exceptions
     * @throws JsonParser.ParseException If the JSON cannot be parsed into a JS Object.
     * @throws IllegalArgumentException The complex value list is null.
     */
    public static Object toJSObject(IComplexValueList cvl, SerializationMap map)
    		throws IOException, JsonParser.ParseException {
        // This needs a current Rhino Context and scope on the calling thread. The parsed value is
        // the simple-format JSON.
        JsonParser _parser = new JsonParser(Context.getCurrentContext(), RhinoEnvironment.getCurrentScope());
       return _parser.parseValue(toJson(cvl, map).getJson());
    }
}
