package com.draritra.cobject.serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Maps each Java field name to the key it takes in serialized JSON, for example NAME maps fName to
 * "name$" and CHILDREN maps fChildren to an empty key.
 */
public enum ComplexObjectField {

    NAME("fName", "name$"),
    CHILDREN("fChildren", "");
    
    private final static Map<String, String> MAP = new HashMap<>();	

	static {
		Stream.of(values()).forEach(dir -> MAP.put(dir.name, dir.serializedName));
	}

    ComplexObjectField(String name, String serializedName) {
        this.name =name;
        this.serializedName = serializedName;
    }
    
    private final String name;    
    private final String serializedName;

    public String asString() {
        return this.name;
    }
    public String asSerialized(){
        return this.serializedName;
    }
	public static String asSerialized(String name) {
		// Looks up the static map filled from all constants at class load; a null or unknown name
		// yields null, and asSerialized("fName") yields "name$".
		return name != null ? MAP.get(name) : null;
	}
}
