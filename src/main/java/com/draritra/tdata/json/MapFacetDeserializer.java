/*
 * Gson deserializer that builds a map facet from a JSON object, adding one attribute per entry
 * with the value read as a string.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.draritra.tdata.impl.MapFacet;

import java.lang.reflect.Type;
import java.util.Map;

public class MapFacetDeserializer implements com.google.gson.JsonDeserializer<MapFacet> {
    @Override
    public MapFacet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        MapFacet mapFacet = new MapFacet();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // For {"a":"x","n":5} this adds a="x" and n="5"; getAsString throws on a nested object
            // value.
            mapFacet.addAttribute(entry.getKey(), entry.getValue().getAsString());
        }
        return mapFacet;
    }
}
