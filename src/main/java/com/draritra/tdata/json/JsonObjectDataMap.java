/*
 * Presents a JSON object held by a JsonDataValue as a data map. Parent, type and facet calls are
 * forwarded to that wrapped value, so the map and its value share one facet set. Field values are
 * built lazily as child JsonDataValues whose parent is this map. They are cached by field name, so
 * repeated lookups of a present field return the same instance.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonElement;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataMap;
import com.draritra.tdata.IDataMapType;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.impl.ValueFacets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class JsonObjectDataMap implements IDataMap {
    private final JsonDataValue fJsonDataValue;
    /**
     * Cache of field wrappers keyed by name; ConcurrentHashMap lets concurrent lookups share it,
     * and only non-null results are stored in it.
     */
    private final Map<String, IDataValue> fFields = new ConcurrentHashMap<>();

    public JsonObjectDataMap(JsonDataValue jsonDataValue) {
        this.fJsonDataValue = jsonDataValue;
    }

    @Override
    public IDataContainer getParent() {
        return fJsonDataValue.getParent();
    }

    @Override
    public Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass) {
        return fJsonDataValue.getFacets(facetClass);
    }

    @Override
    public void addFacets(IDataFacet... facet) {
        fJsonDataValue.addFacets(facet);
    }

    @Override
    public IDataMapType getType() {
        // The cast throws ClassCastException if the wrapped value reports a type that is not a map
        // type.
        return (IDataMapType)fJsonDataValue.getType();

    }

    @Override
    public ValueFacets getFacets() {
        return fJsonDataValue.getFacets();
    }

    public Iterable<Map.Entry<String, IDataValue>> getFields() {
        // Each call to iterator() streams the current JSON entries again; values go through
        // getValue, so they are read from the field cache and added to it.
        return () -> fJsonDataValue.getJsonElement().getAsJsonObject().entrySet().stream().map(this::toEntry).iterator();
    }

    private Map.Entry<String, IDataValue> toEntry(Map.Entry<String, JsonElement> e) {
        return new Map.Entry<>() {

            @Override
            public String getKey() {
                return e.getKey();
            }

            @Override
            public IDataValue getValue() {
                return JsonObjectDataMap.this.getValue(e.getKey());
            }

            @Override
            public IDataValue setValue(IDataValue value) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public IDataValue getValue(String fieldName) {
        // When getJsonData returns null for an absent field, computeIfAbsent stores nothing, so a
        // later lookup reads the JSON again; for example getValue("x") on {} returns null each
        // time and never caches an entry.
        return fFields.computeIfAbsent(fieldName, f -> getJsonData(fieldName));
    }

    protected JsonElement getJsonElement() {
        return fJsonDataValue.getJsonElement();
    }

    private IDataValue getJsonData(String fieldName) {
        // Gson's getAsJsonObject throws if the wrapped element is not a JSON object, and an absent
        // key yields null here.
        var element = fJsonDataValue.getJsonElement().getAsJsonObject().get(fieldName);
        if (element == null) {
            return null;
        }
        return new JsonDataValue(this, fJsonDataValue.getJsonElement().getAsJsonObject().get(fieldName), fieldName);
    }
}
