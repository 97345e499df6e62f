/*
 * Turns a schema into the translator's nested map and lets the generator write that map as
 * ordinary JSON. A new translator is made for each call, so no namespace cache is shared between
 * calls.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.draritra.cobject.IComplexObjectSchema;

import java.io.IOException;

public class ComplexObjectSchemaJsonSerializer extends StdSerializer<IComplexObjectSchema> {

    public ComplexObjectSchemaJsonSerializer(Class<? extends IComplexObjectSchema> type) {
        super((Class) type);
    }

    @Override
    public void serialize(IComplexObjectSchema schema, JsonGenerator jgen, SerializerProvider provider) throws IOException {

        jgen.writeObject(new ComplexObjectSchemaTranslator().serialize(schema));
    }
}
