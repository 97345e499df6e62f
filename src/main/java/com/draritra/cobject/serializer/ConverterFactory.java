/*
 * Keeps two static registries of converters: one keyed by Class for value converters and one keyed
 * by type-name String for type converters. At class load it registers five type-name converters
 * and one Date value converter. addConverter files a converter by the kind of its key and the
 * converter's declared type, and getConverterFor dispatches the same way. Type lookups fall back
 * to a default converter that turns JSON scalar nodes into Java values. Both maps are plain
 * HashMaps changed by static package-level methods.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.draritra.cobject.ComplexObjectNamespace;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConverterFactory {
	
	private static final Map<Class<?>, IValueConverter> VALUE_CONVERTER_MAP = new HashMap<>();
	private static final Map<String, ITypeConverter> TYPE_CONVERTER_MAP = new HashMap<>();
	
	private static DefaultTypeConverter DEFAULT_TYPE_CONVERTER = new DefaultTypeConverter();
	
	static {
		addConverter(ComplexObjectNamespace.STRING.getTypeName(), new TypeStringConverter());
		addConverter(ComplexObjectNamespace.INTEGER.getTypeName(), new TypeIntegerConverter());
		addConverter(ComplexObjectNamespace.NUMBER.getTypeName(), new TypeNumberConverter());
		addConverter(ComplexObjectNamespace.DATE.getTypeName(), new TypeDateConverter());
		addConverter(ComplexObjectNamespace.BOOLEAN.getTypeName(), new TypeBooleanConverter());
		
		addConverter(Date.class, new ValueDateConverter());
	}
	
	private ConverterFactory() {
	}

	/**
	 * A converter is stored only when the key kind and converter type agree: a Class with a VALUE
	 * converter, or a String with a TYPE converter. Any other pairing, or a null converter, is
	 * dropped without notice, and a repeated key replaces the earlier entry.
	 */
	static void addConverter(Object converterFor, IConverter converter) {
		if(converter == null) {
			return;
		}
		if(converterFor instanceof Class<?> && converter.getConverterType() == IConverter.ConverterType.VALUE) {
			VALUE_CONVERTER_MAP.put((Class<?>)converterFor, (IValueConverter) converter);
		}
		if(converterFor instanceof String && converter.getConverterType() == IConverter.ConverterType.TYPE) {
			TYPE_CONVERTER_MAP.put((String)converterFor, (ITypeConverter) converter);
		}
	}

	static void removeConverter(Object converterFor) {
		if(converterFor instanceof String) {
			TYPE_CONVERTER_MAP.remove(converterFor);
		} 
		if(converterFor instanceof Class<?>) {
			VALUE_CONVERTER_MAP.remove(converterFor);	
		}
	}
	
	/**
	 * Returns null for keys that are neither String nor Class; String keys never give null because
	 * type lookups fall back to the default.
	 */
	static IConverter getConverterFor(Object converterFor) {
		if(converterFor instanceof String) {
			return getTypeConverterFor((String) converterFor);
		} 
		if(converterFor instanceof Class<?>) {
			return getValueConverterFor((Class<?>) converterFor);
		}
		return null;
	}

	static IValueConverter getValueConverterFor(Class<?> clazz) {
		return VALUE_CONVERTER_MAP.get(clazz);
	}
	
	/**
	 * A null name and an unregistered name both get the shared default converter.
	 */
	static ITypeConverter getTypeConverterFor(String typeName) {
		if(typeName == null) {
			return DEFAULT_TYPE_CONVERTER;
		}
		if(TYPE_CONVERTER_MAP.containsKey(typeName)) {
			return TYPE_CONVERTER_MAP.get(typeName);
		}
		return DEFAULT_TYPE_CONVERTER;
	}
	
	/**
	 * Ignores the target type and works from the source's runtime kind alone; sources that are not
	 * JsonNode are returned unchanged.
	 */
	static class DefaultTypeConverter implements ITypeConverter<Object, Object> {

		@Override
		public Object convert(Object source, Object type) throws ConverterException {
			if(source == null) {
				return null;
			}
			if(source instanceof JsonNode) {
				JsonNode node = (JsonNode)source;
				// JSON null and empty text both become null, so "" never reaches the textual
				// branch.
				if(nodeIsEmpty(node)) {
					return null;
				}
				if(node.isBoolean()) {
					return Boolean.valueOf(node.asBoolean());
				}
				if(node.isDouble()) {
					return Double.valueOf(node.doubleValue());
				}
				if(node.isInt()) {
					return Integer.valueOf(node.intValue());
				}
				if(node.isLong()) {
					return Long.valueOf(node.longValue());
				}
				if(node.isTextual()) {
					return node.asText();
				}
				// Arrays, objects, and numeric nodes that are not double, int or long end up here.
				throw new ConverterException("Unable to determine node type");
			}
			return source;
		}

	}
}
