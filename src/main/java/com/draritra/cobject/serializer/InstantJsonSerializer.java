/*
 * Writes an Instant as its ISO-8601 string, or JSON null for a null value, after making the
 * current SerializerContext visible to later serializers.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.draritra.cobject.ComplexObjectNamespace;

import java.io.IOException;
import java.time.Instant;

public class InstantJsonSerializer extends StdSerializer<Instant> {
	private static final long serialVersionUID = 1L;

	public InstantJsonSerializer(Class<Instant> type) {
		super(type);
	}

	@Override
	public void serialize(Instant instant, JsonGenerator jgen, SerializerProvider provider)
	throws IOException {
		// findContext reuses the provider's "ctx" attribute if one is set, otherwise the thread's
		// context typed as OBJECT; storing it back lets later lookups find the attribute.
		SerializerContext ctx = SerializationContext.findContext(provider, ComplexObjectNamespace.OBJECT);
		provider.setAttribute("ctx", ctx);
		try {
			jgen.writeObject(instant == null ? null : instant.toString());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
