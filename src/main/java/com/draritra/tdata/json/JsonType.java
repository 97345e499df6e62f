/*
 * Derives a data type from one JSON element by asking Gson what kind of element it is, so an
 * object reads as a map type and an array as a collection type. It lists no fields and keeps
 * facets in the inherited facet store.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonElement;
import com.draritra.tdata.IDataCollectionType;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataMapType;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.impl.AbstractDataType;

import java.util.Collections;
import java.util.Map;

public class JsonType extends AbstractDataType implements IDataCollectionType, IDataMapType {
    private final JsonElement fElement;
    public JsonType(JsonElement element) {
        this.fElement = element;
    }
    @Override
    public boolean mustBeBoolean() {
        return fElement.isJsonPrimitive() && fElement.getAsJsonPrimitive().isBoolean();
    }

    @Override
    public boolean mustBeNumber() {
        // Only JSON numbers count: a string such as "5" is a primitive but not a number, so this
        // returns false for it.
        return fElement.isJsonPrimitive() && fElement.getAsJsonPrimitive().isNumber();
    }

    @Override
    public boolean mustBeDataMap() {
        return fElement.isJsonObject();
    }

    @Override
    public boolean mustBeCollection() {
        return fElement.isJsonArray();
    }

    @Override
    public Iterable<Map.Entry<String, IDataType>> getFields() {
        return Collections.emptyList();
    }

    @Override
    public void addFacets(IDataFacet... facets) {
        fFacets.addFacets(facets);
    }
}
