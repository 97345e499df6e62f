package com.draritra.cobject.serializer;

import com.glide.script.RhinoEnvironment;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectSchema;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexObjectSchema;
import com.draritra.cobject.IComplexUnion;
import com.draritra.cobject.IComplexValue;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.json.JsonParser;

/**
 * Utilities for converting ComplexObjects to/from json.<br/>
 *
 */
public final class ComplexObjectSerializer {

	/**
	 * Static utility holder; it is never instantiated.
	 */
	private ComplexObjectSerializer(){
	}

	/**
	 * converts the complex object to json
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult serialize(IComplexValue o) throws IOException {
		return serialize(o, SerializerUtil.MAPPER);
	}
	
	/**
	 * converts the complex object to json
	 * @param o
	 * @param map
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult serialize(IComplexValue o, SerializationMap map) throws IOException {

		// A value and its type are both required because the serialization context is keyed by the
		// type. Both checks throw IllegalStateException.
		if (o == null) {
			throw new IllegalStateException("Undefined complex object!");
		}
		
		if (o.getType()==null){
			throw new IllegalStateException("Undefined schema!");
		}
		
		try {
			// The context must exist before writeString runs, because nested serializers look it
			// up with findContext and record into its result.
			SerializerContext ctx = SerializationContext.getContext(o.getType());
			
			// Complex objects are wrapped in an envelope carrying the serializer version, so
			// deserialize can read it back as header and body. Other values are written bare.
			String json = map.writeString(ctx, o instanceof IComplexObject ? getEnvelope((IComplexObject)o) : o);
			// The result comes from the context, so anything recorded while writing is returned
			// with the json.
			SerializerResult res = ctx.getResult();
			res.setJson(json);
			return res;
		}finally{
			// The context is always removed, even when writing throws, so the next serialization
			// starts without it.
			SerializationContext.removeContext();
		}
		
	}
	
	/**
	 * Returns a ComplexObjectEnvelope given a IComplexObject
	 * @param co
	 * @return
	 */
	public static ComplexObjectEnvelope getEnvelope(IComplexObject co) {
		return getEnvelope(co, ComplexObjectEnvelope.SerializationFormat.JSON);
	}

    /**
     * Returns a ComplexObjectEnvelope given a IComplexObject and SerializationFormat.
     * @param co
     * @param format
     * @return
     */
	public static ComplexObjectEnvelope getEnvelope(IComplexObject co, ComplexObjectEnvelope.SerializationFormat format) {
		// Unions get an envelope that also records the union type and the selected member.
		return co instanceof IComplexUnion ? new ComplexUnionEnvelope(co, SerializerUtil.getSerializerVersion(), format)
							               : new ComplexObjectEnvelope(co, SerializerUtil.getSerializerVersion(), format);
	}

	/**
	 * converts the complex object to json in a simplified format. <br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them to json.<br/>
	 * This method places no context on the layout of the json, it is assumed
	 * to have a local context (i.e. parent consuming this json).<br/>
	 * 
	 * This uses the native MAPPER
	 * 
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult toJson(IComplexValue o) throws IOException {
		return  toJson(o, SerializerUtil.MAPPER);
	}
	
	/**
	 * converts the complex object to json in a simplified format. <br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them to json.<br/>
	 * This method places no context on the layout of the json, it is assumed
	 * to have a local context (i.e. parent consuming this json).<br/>
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult toJson(IComplexValue o, SerializationMap map) throws IOException {
		
		if (o == null) {
			throw new IllegalStateException("Undefined complex object!");
		}
		
		if (o.getType()==null){
			throw new IllegalStateException("Undefined schema!");
		}
		
		try {

			SerializerContext ctx = SerializationContext.getContext(o.getType());
			// Simple mode drops the envelope and the $n, $cvl and $cvli markers, so deserialize
			// cannot read this output. Read it back with fromJson and a schema instead.
			ctx.setSimpleJson(true);
			String json = map.writeString(ctx, o);
			
			SerializerResult res = ctx.getResult();
			res.setJson(json);
			return res;
		}finally{
			SerializationContext.removeContext();
		}
	}
	
	/**
	 * converts the simple json to a complex object with the given parent schema<br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them from json.<br/>
	 * The simple json does not specify a top level schema, this is defined by the parameter.
	 * @param json
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult fromJson(String json, IComplexValue o)  throws IOException {
		return  fromJson(json, o, SerializerUtil.MAPPER);
	}
	
	/**
	 * converts the simple json to a complex object with the given parent schema<br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them from json.<br/>
	 * The simple json does not specify a top level schema, this is defined by the parameter.
	 * @param json
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult fromJson(String json, IComplexValue o, SerializationMap map)  throws IOException {
		
		if (o == null){
			throw new IllegalArgumentException("Undefined complex object!");
		}
		
		// Only the type of o is used; its contents are not read.
		return fromJson(json, o.getType(), map);
	}
	
	/**
	 * converts the simple json to a complex object with the given parent schema<br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them from json.<br/>
	 * The simple json does not specify a top level schema, this is defined by the parameter.
	 * @param json
	 * @param schemaType
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult fromJson(String json, ComplexObjectType schemaType)  throws IOException {
		return  fromJson(json, schemaType, SerializerUtil.MAPPER);
	}
	
	/**
	 * converts the simple json to a complex object with the given parent schema<br/>
	 * This is intended to be used as an interchange format so all complex objects
	 * require a schema to deserialize them from json.<br/>
	 * The simple json does not specify a top level schema, this is defined by the parameter.
	 * @param json
	 * @param schemaType
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult fromJson(String json, ComplexObjectType schemaType, SerializationMap map)  throws IOException {
		return fromJson0(json, schemaType, map);
	}
	
	
	private static SerializerResult fromJson0(String json, ComplexObjectType schemaType, SerializationMap map) throws IOException{
		
		if (json == null){
			throw new IllegalStateException("Undefined json!");
		}
		
		if (schemaType==null){
			throw new IllegalStateException("Undefined schema!");
		}

		// The result is the read context. Deserializers fetch it as the ctx attribute and take the
		// schema and map from it.
		SerializerResult res = new SerializerResult(schemaType);
		// Nested deserializers use this map and fall back to the default mapper only when it is
		// unset.
		res.setMap(map);
		
		// Simple json carries no type markers, so the top level is always read as a ComplexObject.
		ComplexObject co = (ComplexObject)map.read(res, ComplexObject.class, json);
		
		res.setComplexObject(co);
		
		return res;
	}
	
	/**
	 * serializes the schema to a json string
	 * @param schema
	 * @return
	 * @throws IOException 
	 */
	public static String  schemaToJson(IComplexObjectSchema schema) throws IOException {
		return  schemaToJson(schema, SerializerUtil.MAPPER);
	}
	
	/**
	 * serializes the schema to a json string
	 * @param schema
	 * @return
	 * @throws IOException 
	 */
	public static String schemaToJson(IComplexObjectSchema schema, SerializationMap map) throws IOException {

		if (schema == null){
			throw new IllegalArgumentException("Undefined schema!");
		}
		
		// Schemas are written without a serializer context.
		return map.writeString(null, schema);
	}
	
	/**
	 * deserializes the json string to a ComplexObjectSchema
	 * @param json
	 * @return
	 * @throws IOException 
	 *
	 */
	public static ComplexObjectSchema schemaFromJson(String json) throws IOException {
		return schemaFromJson(json, SerializerUtil.MAPPER);
	}
	

	/**
	 * deserializes the json string to a ComplexObjectSchema
	 * @param json
	 * @return
	 * @throws IOException 
	 *
	 */
	public static ComplexObjectSchema schemaFromJson(String json, SerializationMap map) throws IOException {
		return ComplexObjectSerializer.schemaFromJson(json, ComplexObjectSchema.class, map);
	}
	

	/**
	 * deserializes the json string to the given schema type
	 * @param json
	 * @return
	 * @throws IOException 
	 *
	 */
	public static <T extends IComplexObjectSchema> T schemaFromJson(String json, Class<T> valueType) throws IOException {
		return schemaFromJson(json, valueType, SerializerUtil.MAPPER);
	}
	

	/**
	 * deserializes the json string to the given schema type
	 * @param json
	 * @return
	 * @throws IOException 
	 *
	 */
	public static <T extends IComplexObjectSchema> T schemaFromJson(String json, Class<T> valueType, SerializationMap map) throws IOException {
		
		if (json == null){
			throw new IllegalStateException("Undefined json!");
		}
		
		return (T) map.readValue(json, valueType);
	}
	
	
	/**
	 * Converts to simple javascriptobject.
	 * @param o
	 * @return
	 */
	public static Object toJSObject(IComplexValue  o) throws IOException, JsonParser.ParseException {
		return  toJSObject(o, SerializerUtil.MAPPER);
	}
	
	/**
	 * Converts to simple javascriptobject.
	 * @param o
	 * @return
	 */
	public static Object toJSObject(IComplexValue  o, SerializationMap map) throws IOException, JsonParser.ParseException {
		
		// A Rhino Context must be entered on the current thread. The value goes through simple
		// json and is then parsed into JavaScript objects.
		return new JsonParser(Context.getCurrentContext(), RhinoEnvironment.getCurrentScope()).parseValue(toJson(o, map).getJson());
	}
	
	/**
	 * Converts from a simple javascript object.
	 * @param jsObj
	 * @param o
	 * @return
	 * @throws IOException 
	 */
	public static SerializerResult fromJSObject(Object jsObj, IComplexValue o) throws IOException {
		// The default mapper is used for both steps: the JavaScript object is written as json,
		// then read as simple json against o's type.
		return ComplexObjectSerializer.fromJson(SerializerUtil.MAPPER.writeString(jsObj), o);
	}
	
	/**
	 * Deserializes the json envelope to a complex object.
	 * @param json
	 * @return
	 */
	public static SerializerResult deserialize(String json) throws IOException {
		return deserialize(json, SerializerUtil.MAPPER);
	}
	
	/**
	 * Deserializes the json envelope to a complex object.
	 * @param json
	 * @param map
	 * @return
	 */
	public static SerializerResult deserialize(String json, SerializationMap map) throws IOException {

		if (json == null){
			throw new IllegalStateException("Undefined json!");
		}
		
		// The first pass reads only the header to get the schema. The same json is read again
		// below as the body.
		ComplexObjectEnvelopeHeader headerSchema = (ComplexObjectEnvelopeHeader)map.readValue(json, ComplexObjectEnvelopeHeader.class);
		if (headerSchema == null || headerSchema.getComplexObjectSchema() == null || headerSchema.getComplexObjectSchema().getType() == null) {
			throw new IllegalStateException("Undefined schema!");
		}

		// The result, seeded with the header, is the read context the body deserializers need, so
		// it has to be built before the second pass.
		SerializerResult res = new SerializerResult(headerSchema);
		res.setMap(map);

		// Every envelope is read as a union body. Without a union type it returns the plain
		// complex object, so non-union envelopes still work.
		ComplexObjectEnvelopeBody serializedCo = (ComplexObjectEnvelopeBody)map.read(res, ComplexUnionEnvelopeBody.class, json);

		res.setComplexObject(serializedCo.getComplexObject());

		if (res.getComplexObject() == null) {
			throw new IllegalStateException("Undefined complex object!");
		}

		return res;
		
	}
}
