/*
 * Writes an IComplexObject as one JSON object: its name entry first, then one entry per field of
 * its type's schema, in schema order. The name and the children map are read by reflection from
 * ComplexObject fields that are found once, when the class loads. Schema fields with no child
 * still appear, with placeholder values. Each entry is written with its name pushed on the
 * context's current path and popped afterwards, so a conversion failure is recorded against that
 * field.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectFieldValue;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexUnion;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexValueList;
import com.draritra.cobject.IFaceted;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.ReflectionUtils;

/** Translator to convert ComplexObject into json */
public class ComplexObjectJsonSerializer extends StdSerializer<IComplexObject> {

    private static final long serialVersionUID = 1L;

    /**
     * Built once from ComplexObject and its superclasses. If the NAME or CHILDREN field is not
     * found here, serialize fails with an IOException that wraps the resulting exception.
     */
    private static final Map<String, Field> FIELDS = getFields();

    /**
     * setAccessible(true) runs on every field the predicate sees, but only private or protected
     * fields are kept. When two kept fields share a name, the merge keeps whichever one the set's
     * stream yields last.
     */
    private static Map<String, Field> getFields() {
        final Set<Field> fields = ReflectionUtils.getAllFields(ComplexObject.class, field -> {
            field.setAccessible(true);
            final int search = Modifier.PRIVATE | Modifier.PROTECTED;
            return (field.getModifiers() & search) != 0;
        });
        return fields.stream().collect(Collectors.toMap(Field::getName, f -> f, (a, b) -> b));
    }

    public ComplexObjectJsonSerializer(Class<? extends IComplexObject> type) {
        super((Class) type);
    }

    @Override
    public void serialize(IComplexObject co, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Every exception thrown after the context lookup, checked or not, reaches the caller
        // wrapped in an IOException.
        SerializerContext ctx = SerializationContext.findContext(provider, co.getType());
        try {
            jgen.writeStartObject();
            Field field = getField(ComplexObjectField.NAME);
            // The name is written with simple-JSON mode forced on, whatever the context's mode, so
            // it goes out directly unless it is an IComplexValueList.
            writeFieldName(field, co, jgen, ctx);

            field = getField(ComplexObjectField.CHILDREN);
            writeChildren((Map<String, ? extends IFaceted>) field.get(co), co.getType(), jgen, ctx);

            jgen.writeEndObject();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * A schema field with no child gets a placeholder, as does every field when the map is null. A
     * schema type gets a new empty ComplexObject, a collection gets a one-element list holding
     * such an object or an empty string, and any other type gets an empty string. Children that
     * are not ComplexObjectFieldValue write nothing.
     */
    private static void writeChildren(Map<String, ? extends IFaceted> kids, ComplexObjectSchemaType schemaType, JsonGenerator jgen, SerializerContext ctx)
            throws IOException {
        IFaceted fieldValue;
        for (IComplexObjectField field : schemaType.getSchema()) {
            fieldValue = ((kids != null) ? kids.get(field.getName()) : null);
            if (fieldValue == null) {
                if (field.getType().isParentType()) {
                    if (field.getType().isCollectionType()) {
                        ComplexObjectCollectionType subType = (ComplexObjectCollectionType) field.getType();
                        List list = new ArrayList<>();
                        if (subType.getElementType() instanceof ComplexObjectSchemaType) {
                            list.add(new ComplexObject((ComplexObjectSchemaType) subType.getElementType()));
                        } else {
                            list.add("");
                        }
                        writeObject(field.getName(), list, jgen, ctx);
                    } else {
                        writeObject(field.getName(), new ComplexObject((ComplexObjectSchemaType) field.getType()), jgen, ctx);
                    }
                } else {
                    writeObject(field.getName(), "", jgen, ctx);
                }
            } else if (fieldValue instanceof ComplexObjectFieldValue) {
                writeField((ComplexObjectFieldValue) fieldValue, jgen, ctx);
            }
        }
    }

    /**
     * The value is converted while its name is on the path, and a null result is written as an
     * empty string.
     */
    private static void writeField(ComplexObjectFieldValue field, JsonGenerator jgen, SerializerContext ctx) throws IOException {
        if (field.getName() == null) return;

        ctx.getCurrentPath().push(field.getName());

        Object object = getFieldValue(field, ctx);
        writeRawObjectField(field.getName(), object, jgen, ctx.isSimpleJson());

        ctx.getCurrentPath().pop();
    }

    private static void writeFieldName(Field field, IComplexObject co, JsonGenerator jgen, SerializerContext ctx) throws IOException {
        try {
            writeObject(ComplexObjectField.asSerialized(field.getName()), field.get(co), jgen, ctx, true);
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        }
    }

    private static void writeObject(String name, Object value, JsonGenerator jgen, SerializerContext ctx) throws IOException {
        writeObject(name, value, jgen, ctx, ctx.isSimpleJson());
    }

    private static void writeObject(String name, Object value, JsonGenerator jgen, SerializerContext ctx, boolean simpleJson) throws IOException {
        if (name == null) return;

        ctx.getCurrentPath().push(name);

        writeRawObject(name, value, jgen, simpleJson);

        ctx.getCurrentPath().pop();
    }

    private static void writeRawObjectField(String name, Object value, JsonGenerator jgen, boolean isSimpleJson) throws IOException {
        writeRawObject(name, (value == null ? "" : value), jgen, isSimpleJson);
    }

    /**
     * In simple mode any value except an IComplexValueList is written directly. Otherwise a
     * ComplexObject or List is written directly unless it is a ComplexUnion, which is swapped for
     * its envelope and then wrapped, or an IComplexValueList, which is wrapped. Any other value is
     * wrapped: for example, Integer 5 under "age" becomes "age": {"$cv": {"$c": its class, "$v":
     * 5}}.
     */
    private static void writeRawObject(String name, Object value, JsonGenerator jgen, boolean isSimpleJson) throws IOException {
        if (name == null || value == null) return;
        if (isSimpleJson || (value instanceof ComplexObject) || (value instanceof List)) {
            if (!isSimpleJson && (value instanceof ComplexUnion)) {
                value = ComplexObjectSerializer.getEnvelope((ComplexUnion) value);
            } else if (!(value instanceof IComplexValueList)) {
                jgen.writeObjectField(name, value);
                return;
            }
        }

        jgen.writeFieldName(name);
        jgen.writeStartObject();

        jgen.writeFieldName("$cv");
        jgen.writeStartObject();
        // Jackson writes a Class as its name, so the runtime type is recorded beside the value.
        jgen.writeObjectField("$c", value.getClass());
        jgen.writeObjectField("$v", value);
        jgen.writeEndObject();

        jgen.writeEndObject();
    }

    private static Field getField(ComplexObjectField name) {
        return FIELDS.get(name.asString());
    }

    /**
     * Converts only in simple-JSON mode, and only when a converter exists for the value's runtime
     * class. On a ConverterException the failure is recorded in the context result under the
     * current path, which ends with this field's name, and the unconverted value is used instead.
     */
    private static Object getFieldValue(ComplexObjectFieldValue fieldValue, SerializerContext ctx) {
        Object value = (fieldValue == null ? null : fieldValue.getValue());
        try {
            if (!ctx.isSimpleJson() || (value == null)) return value;
            IValueConverter converter = ConverterFactory.getValueConverterFor(value.getClass());
            if (converter == null) return value;
            return converter.convert(value);
        } catch (ConverterException ce) {
            ce.captureConversionFailure(null, ctx.getCurrentPathAsString(), ctx.getResult());
            return value;
        }
    }
}
