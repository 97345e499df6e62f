/*
 * Writes a union schema type as a JSON object with id, discriminator, kind and a types object that
 * maps each member key to its schema as produced by ComplexObjectSchemaTranslator. The static
 * serialize methods get a SerializationContext for the schema's type and write through a
 * SerializationMap, SerializerUtil.MAPPER by default. They remove the context in finally, so it is
 * cleared even when writing throws.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectUnionSchemaType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class UnionSchemaTypeJsonSerializer extends StdSerializer<ComplexObjectUnionSchemaType> {

	private static final long serialVersionUID = 1L;

	public UnionSchemaTypeJsonSerializer(Class<ComplexObjectUnionSchemaType> t) {
		super(t);
	}

	public static String serialize(ComplexObjectUnionSchemaType o) throws IOException {
		
		return serialize(o,SerializerUtil.MAPPER);
	}
	
	public static String serialize(ComplexObjectUnionSchemaType o,SerializationMap map) throws IOException {
		
		if ( o == null || o.getType() == null ) throw new IllegalStateException(SerializerUtil.UNDEF_SCHEMA);
		
		try {
			
			SerializerContext ctx = SerializationContext.getContext(o.getType());
			
			return map.writeString(ctx,o);
		}
		finally {
			
			SerializationContext.removeContext();
		}
	}
	
	@Override
	public void serialize(ComplexObjectUnionSchemaType schema, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			
			ComplexObjectUnionSchemaType.UnionKind unionKind = schema.getUnionKind();
			PathSegment discriminator = schema.getDiscriminatorField();
			Map <String, ComplexObjectSchemaType> unionTypes = schema.getUnionTypes();

			jgen.writeStartObject();

			jgen.writeObjectField("id", schema.getQualifiedName());
			// An absent discriminator is written as JSON null, which the deserializer turns back
			// into a null path.
			jgen.writeObjectField("discriminator", discriminator == null ? null : discriminator.segmentName());
			jgen.writeObjectField("kind", unionKind);
			jgen.writeFieldName("types");
			jgen.writeStartObject();
			
			// A null or empty member map still produces an empty types object; both objects are
			// closed before returning.
			if (unionTypes == null || unionTypes.isEmpty()) {
				jgen.writeEndObject();
				jgen.writeEndObject();
				return;
			}
			
			for (Map.Entry<String, ComplexObjectSchemaType> entry : unionTypes.entrySet()) {
				
				String typeKey = entry.getKey();
				
				// The entry under UNION_SCHEMA_KEY is not written as a member.
				if (Objects.equals(typeKey, ComplexObjectUnionSchemaType.UNION_SCHEMA_KEY))
				continue;

				jgen.writeObjectField(String.valueOf(typeKey), new ComplexObjectSchemaTranslator().serialize(entry.getValue().getSchema()));
			}
			
			jgen.writeEndObject();
			jgen.writeEndObject();
	}
}
