package com.draritra.cobject.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draritra.cobject.ComplexObject;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Produces one schema JSON for a list of complex objects by cleansing each object's schema JSON
 * and merging the results.
 */
public class COSchemaJsonUtil {

    /**
     * Create a JSON representation of the common fields in a list of complex objects which typically have the same complex object type
     * @param complexObjects
     * @return JSON representation of the common fields in a list of complex objects which typically have the same complex object type
     */
    public static String toSchemaJson(@Nonnull List<ComplexObject> complexObjects) {
        // An empty list yields null, while a list of only nulls is filtered to empty and yields
        // "{}".
        if(complexObjects.isEmpty()){
            return null;
        }
        // Objects without a schema, or whose schema fails to serialize, become null entries, which
        // the merger skips.
        List<JsonObject> schemaList = complexObjects.stream()
                .filter(co -> co != null)
                .map(COSchemaJsonUtil::toCleanSchemaJsonObject)
                .collect(Collectors.toList());
        return COSchemaJsonMerger.mergeJsonObjects(schemaList);
    }

    /**
     * Returns null when there is no schema or when serialization throws IOException, so one bad
     * object does not abort the merge.
     */
    private static JsonObject toCleanSchemaJsonObject(ComplexObject complexObject) {
        if(complexObject.getSchema()== null){
            return null;
        }
        String jsonString;
        try {
            jsonString = ComplexObjectSerializer.schemaToJson(complexObject.getSchema());
        } catch (IOException e) {
            return null;
        }
        Gson gson = new Gson();
        JsonElement jsonElement = gson.fromJson(jsonString, JsonElement.class);
        return SchemaJsonCleanser.cleanse(jsonElement);
    }
}
