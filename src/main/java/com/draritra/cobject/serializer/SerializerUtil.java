/*
 * Builds Jackson ObjectMapper setups, wrapped as SerializationMap, that handle the library's
 * schema, object, value-list, Instant and union-schema types. It also keeps a two-way registry
 * between classes and short string keys. The static block creates the five default serializers and
 * deserializers once and builds the shared MAPPER from them. The factory methods build fresh
 * mappers from caller handlers and can add the same defaults. Classes registered through addClass
 * are resolved by getClassKey and getClassFromKey, which fall back to the plain class name.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectSchema;
import com.draritra.cobject.ComplexObjectUnionSchemaType;
import com.draritra.cobject.ComplexValueList;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Convenience static methods for obtaining SerializationMap instances configured for some common use cases.
 */
public abstract class SerializerUtil {
	
	/**
	 * Name for class indicator in a ComplexValueList or Complex Value.
	 */
	public static final String CLASS_TOKEN = "$c";
	
	/**
	 * Name for schema facets indicator in a ComplexObjectSchema map.
	 */
	public static final String FACET_TOKEN = "$f";
	
	/**
	 * ComplexValueList identifier in a json construct
	 */
	public static final String LIST_TOKEN = "$cvl";
	
	/**
	 * ComplexValueList element identifier in a json construct
	 */
	public static final String LIST_ITEM_TOKEN = "$cvli";
	
	/**
	 * Name for member name indicator.
	 */
	public static final String NAME_TOKEN = "$n";
	
	/**
	 * Object root indicator.
	 */
	public static final String ROOT_TOKEN = "$";
	
	/**
	 * Name for carrying the value.
	 */
	public static final String VALUE_TOKEN = "$v";
	
	/**
	 * Sub object indicator
	 */
	public static final String COMPLEX_VALUE_TOKEN = "$cv";
	
	public static final String CONTEXT_ATTRIBUTE = "ctx";
	
	public static final String EMPTY_STRING = "";
	
	public static final int UNCLASSED_CVLNODE_SIZE = 1;
	
	/**
	 * Error messages shared across the package; UNDEF_JSON and UNDEF_SCHEMA are used in the
	 * IllegalStateException that the union schema convenience methods throw for null input.
	 */
	public static final String INVALID_FORMAT_ARRAY = "ComplexValueList expected Array";
	public static final String INVALID_FORMAT_FIELD = "ComplexValueList expected 1 named field in object";
	public static final String UNDEF_COBJECT = "Undefined complex object!";
	public static final String UNDEF_CONTEXT = "Undefined context!";
	public static final String UNDEF_JSON = "Undefined json!";
	public static final String UNDEF_SCHEMA = "Undefined schema!";
	/**
	 * Shared default map from the static block; convenience methods such as
	 * UnionSchemaTypeJsonSerializer.serialize(o) use it when no map is passed.
	 */
	final static SerializationMap<ObjectMapper> MAPPER;
	final static List<JsonSerializer<?>> SERIALIZERS;
	final static Map<Class<?>,JsonDeserializer<?>> DESERIALIZERS;
	/**
	 * Kept as mirror images of each other by addClass; both start empty.
	 */
	final static Map<Class,String> CLASS_TO_CLASSKEY;
	final static Map<String,Class> CLASSKEY_TO_CLASS;
	final static String VERSION = "1.0";
	
	/**
	 * Note: static initialization block does not notice changes to the map that occur after
	 * this class is loaded.
	 */
	static {
		
		// Defaults are held in these fields so that newSerializationMap can add the same handler
		// instances to custom maps.
		SERIALIZERS = new LinkedList<>();
		
		SERIALIZERS.add(new ComplexObjectSchemaJsonSerializer(ComplexObjectSchema.class));
		SERIALIZERS.add(new ComplexObjectJsonSerializer(ComplexObject.class));
		SERIALIZERS.add(new ComplexValueListJsonSerializer(ComplexValueList.class));
		SERIALIZERS.add(new InstantJsonSerializer(Instant.class));
		SERIALIZERS.add(new UnionSchemaTypeJsonSerializer(ComplexObjectUnionSchemaType.class));
		
		DESERIALIZERS = new HashMap<>(5);
		
		DESERIALIZERS.put(ComplexObjectSchema.class, new ComplexObjectSchemaJsonDeserializer(ComplexObjectSchema.class));
		DESERIALIZERS.put(ComplexObject.class, new ComplexObjectJsonDeserializer(ComplexObject.class));
		DESERIALIZERS.put(ComplexValueList.class, new ComplexValueListJsonDeserializer(ComplexValueList.class));
		DESERIALIZERS.put(Instant.class, new InstantJsonDeserializer(Instant.class));
		DESERIALIZERS.put(ComplexObjectUnionSchemaType.class, new UnionSchemaTypeJsonDeserializer(ComplexObjectUnionSchemaType.class));
		
		ObjectMapper mapper = new ObjectMapper();
		
		// Unknown JSON properties are skipped instead of failing the read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		SimpleModule module = new SimpleModule("SerializerModule");
		
		module.setSerializers(new SimpleSerializers(SERIALIZERS));
		
		module.setDeserializers( new SimpleDeserializers(DESERIALIZERS));
		
		mapper.registerModule(module);
		
		MAPPER =  new SerializationMap<>(mapper); 
		
		CLASS_TO_CLASSKEY = new HashMap<>(16);
		
		CLASSKEY_TO_CLASS = new HashMap<>(16);
	}
	
	/**
	 * Re-registering a key for another class overwrites the key-to-class entry but keeps the
	 * earlier class-to-key entry, so the old class still yields that key while the key resolves
	 * only to the new class.
	 */
	public static void addClass(Class clazz, String keyName) {
		
		CLASS_TO_CLASSKEY.put(clazz, keyName);
		CLASSKEY_TO_CLASS.put(keyName, clazz);
	}
	
	/**
	 * After addClass(Foo.class, "foo") this returns "foo"; for an unregistered class it returns
	 * getName(), which getClassFromKey can resolve again through Class.forName.
	 */
	public static String getClassKey(Class clazz) {
		String clazzName = CLASS_TO_CLASSKEY.get(clazz);
		
		if ( clazzName == null ) {
			return clazz.getName();
		} else {
			return clazzName;
		}
	}
	
	/**
	 * A registered key wins; otherwise the key is tried as a class name, and null is returned
	 * instead of an exception when no such class loads.
	 */
	public static Class getClassFromKey(String classKey) {
		Class clazz = CLASSKEY_TO_CLASS.get(classKey);
		
		if ( clazz != null ) {
			return clazz;
		} else {
			try {
				return Class.forName(classKey);
			}
			catch(ClassNotFoundException cnfe) {
				return null;
			}
		}
	}
	
	/**
	 * No extra handlers, unknown properties ignored, defaults included.
	 */
	public static SerializationMap newStandardMap() {
		return newSerializationMap(null,null,true,true);
	}
	
	public static SerializationMap newSerializationMap(List<JsonSerializer<?>> serializers, Map<Class<?>,JsonDeserializer<?>> deserializers) {
		return newSerializationMap(serializers,deserializers,true,true);
	}
	
	/**
	 * Each call builds an independent ObjectMapper. The passed collections are used as given: with
	 * includeDefaults the defaults are appended to the caller's list and put into the caller's
	 * map, replacing caller entries for the same five classes. With allowUnknownProperties false,
	 * Jackson's default applies and unknown properties fail the read.
	 */
	public static SerializationMap newSerializationMap(List<JsonSerializer<?>> serializers, Map<Class<?>,JsonDeserializer<?>> deserializers, boolean allowUnknownProperties, boolean includeDefaults) {
		ObjectMapper mapper = new ObjectMapper();
		
		if ( allowUnknownProperties ) {
			
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		
		if ( serializers == null ) {
			serializers = new LinkedList<>();
		}
		
		if ( deserializers == null ) {
			deserializers = new HashMap<>();
		}
		
		if ( includeDefaults ) {
			for ( JsonSerializer jser : SERIALIZERS ) {
				serializers.add(jser);
			}
			
			deserializers.putAll(DESERIALIZERS);
		}
		
		SimpleModule module = new SimpleModule("SerializerCustomModule");
		
		module.setSerializers(new SimpleSerializers(serializers));
		
		module.setDeserializers( new SimpleDeserializers(deserializers));
		
		mapper.registerModule(module);
		
		SerializationMap map = new SerializationMap(mapper);
		
		return map;
	}
	
	/**
	 * Builds a new Jackson Version 1.0.0 on each call.
	 */
	@Deprecated
	static Version getVersion() {
		Version version = new Version(1,0,0,"","","");
		
		return version;
	}
	
	/**
	 * Returns the fixed VERSION string "1.0".
	 */
	static String getSerializerVersion(){
		
		return VERSION;
	}
}
