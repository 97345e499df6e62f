/*
 * Jackson deserializer that reads an Instant from either a scalar or an object node. Integral
 * scalars are epoch milliseconds, and other scalars are parsed as ISO-8601 text. Objects prefer an
 * integral epochMilli field; otherwise they need an int epochSecond with an optional int nano
 * adjustment.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.Instant;

public class InstantJsonDeserializer extends StdDeserializer<Instant> {
	private static final long serialVersionUID = 1L;

	private static final String EPOCH_MILLI = "epochMilli";
	private static final String EPOCH_SECOND = "epochSecond";
	private static final String NANO = "nano";
	
    protected InstantJsonDeserializer(Class<Instant> type) {
        super(type);
    }

	@Override
	public Instant deserialize(JsonParser parser, DeserializationContext jsonCtx) throws IOException {
		JsonNode tree = parser.getCodec().readTree(parser);
		if (tree == null) {
			return null;
		}
		
		if (tree.isValueNode()) {
			return instantFromValueNode(tree);
		}
		
		// This is an object
		JsonNode milliNode = tree.get(EPOCH_MILLI);
		if (milliNode != null && (milliNode.isInt() || milliNode.isLong())) {
			return Instant.ofEpochMilli(milliNode.longValue());
		}
		JsonNode secondsNode = tree.get(EPOCH_SECOND);
		// epochSecond must be an int node, so a value too large for int arrives as a long node and
		// is rejected here. For example, {"epochSecond": 5, "nano": 7} gives 5 seconds plus 7
		// nanoseconds.
		if (secondsNode == null || !secondsNode.isInt()) {
			throw new IOException("Instant json is not an Instant value");
		}
		JsonNode nanosNode = tree.get(NANO);
		if (nanosNode != null && nanosNode.isInt()) {
			return Instant.ofEpochSecond(secondsNode.longValue(), nanosNode.intValue());
		}
		
		// No nano, take whole seconds
		return Instant.ofEpochSecond(secondsNode.longValue());
	}
	
	private Instant instantFromValueNode(JsonNode valueNode) throws IOException {
		if (valueNode.isLong()) {
			return Instant.ofEpochMilli(valueNode.asLong());
		}
		if (valueNode.isInt()) {
			return Instant.ofEpochMilli(valueNode.asInt());
		}
		// Any other scalar, including doubles and booleans, goes through its text form, so
		// Instant.parse throws unless that text is an ISO-8601 instant.
		return Instant.parse(valueNode.asText());
	}
}
