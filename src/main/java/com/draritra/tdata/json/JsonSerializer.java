/*
 * Builds one Gson instance that turns data values into JSON trees, with custom adapters for the
 * two value classes and with null fields written as JSON null.
 */
package com.draritra.tdata.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.draritra.cobject.datamap.ComplexObjectDataValue;
import com.draritra.cobject.datamap.ComplexObjectDataValueSerializer;
import com.draritra.tdata.IDataValue;

public class JsonSerializer {
    private final Gson fGson;
    public JsonSerializer() {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.registerTypeAdapter(JsonDataValue.class, new DataValueSerializer());
        builder.registerTypeAdapter(ComplexObjectDataValue.class, new ComplexObjectDataValueSerializer());
        fGson = builder.create();
    }

    public JsonElement toJsonTree(IDataValue value) {
        // Gson chooses the adapter from the runtime class of value, not from the declared
        // IDataValue type.
        return fGson.toJsonTree(value);
    }
}
