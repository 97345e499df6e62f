/*
 * Gson deserializer that ignores the JSON content and always returns a new read-only facet, so
 * only the facet's presence in the input matters.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.draritra.tdata.impl.ReadOnlyFacet;

import java.lang.reflect.Type;

public class ReadOnlyFacetDeserializer implements com.google.gson.JsonDeserializer<ReadOnlyFacet> {

    @Override
    public ReadOnlyFacet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new ReadOnlyFacet();
    }
}
