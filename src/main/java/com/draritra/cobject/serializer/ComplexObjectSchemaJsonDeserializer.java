/*
 * Reads a JSON value into an insertion-ordered map and passes it to ComplexObjectSchemaTranslator
 * to rebuild a schema. Key order matters because the translator takes the first entry as the root
 * schema.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.draritra.cobject.ComplexObjectSchema;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexObjectSchemaJsonDeserializer extends StdDeserializer<ComplexObjectSchema> {

    protected ComplexObjectSchemaJsonDeserializer(Class<ComplexObjectSchema> type) {
        super(type);
    }

    @Override
    public ComplexObjectSchema deserialize(JsonParser parser, DeserializationContext jsonCtx) throws IOException {
        // Jackson's untyped reading yields LinkedHashMap for nested objects and ArrayList for
        // arrays, which are the types the translator checks for.
        return (ComplexObjectSchema) new ComplexObjectSchemaTranslator()
                .deserialize((Map<String, Object>) parser.readValueAs(LinkedHashMap.class));
    }
}
