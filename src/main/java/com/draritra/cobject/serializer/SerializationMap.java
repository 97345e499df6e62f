/*
 * Wraps a mapper object together with a library tag and version, and forwards writes and reads to
 * it as a Jackson ObjectMapper. Every operation first checks that the library is FASTERXML;
 * otherwise it returns an empty string or null without mapping anything. The context-taking write
 * and the result-taking read pass their argument to Jackson as the "ctx" attribute, which custom
 * serializers read back.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SerializationMap<T> {

	private T fMap;
    private MapLibrary fMapLibrary;
    private MapVersion fMapVersion;
    
    /**
     * Defaults to FASTERXML and ONE; both constructors are package-private.
     */
    SerializationMap(T map) {
    	this(MapLibrary.FASTERXML, MapVersion.ONE, map);
    }
    
	SerializationMap(MapLibrary library, MapVersion version, T map) {
		fMap = map;
    	fMapLibrary = library;
    	fMapVersion = version;
	}
	

	public T map() {
		return fMap;
	}
	
	public String writeString(Object object) throws IOException {
		if(fMapLibrary != MapLibrary.FASTERXML) {
			return "";
		}
		// The cast throws ClassCastException when the wrapped object is not an ObjectMapper.
		return ((ObjectMapper)fMap).writeValueAsString(object);
	}

	public String writeString(SerializerContext context, Object value) throws IOException {
		if(fMapLibrary != MapLibrary.FASTERXML) {
			return "";
		}
		return ((ObjectMapper)fMap).writer().withAttribute("ctx", context).writeValueAsString(value);
	}

	public <T1> T1 read(SerializerResult result, Class<T1> clazz, String json) throws IOException {
		if(fMapLibrary != MapLibrary.FASTERXML) {
			return null;
		}
		return ((ObjectMapper)fMap).reader().withAttribute("ctx", result).<T1>forType(clazz).readValue(json);
	}

	public <T1> T1 readValue(String json, Class<T1> clazz) throws IOException {
		if(fMapLibrary != MapLibrary.FASTERXML) {
			return null;
		}
		return ((ObjectMapper) fMap).readValue(json, clazz);
	}

	public MapLibrary getMapLibrary() {
    	return fMapLibrary;
    }
    
    public MapVersion getMapVersion() {
    	return fMapVersion;
    }
    

	
}
