/*
 * Checks that the JSON and XML streaming builders write the exact expected bytes to an
 * OutputStream. Each test chains builder calls inside try-with-resources, so close runs before the
 * output is read and compared. The JSON test also checks that a misplaced value and a null stream
 * both raise StreamingPayloadBuilderException. The XML test covers namespaces, ordered attributes,
 * comments, CDATA, empty elements, a generated list and two-space pretty printing.
 */
package com.glide.streaming_payload_builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * T2: JSON and XML payloads streamed to an OutputStream.
 */
class StreamingPayloadBuilderTest {

	@Test
	void streamsJson() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The builder is closed before the assertion at the end of this block, so the output must
		// be complete by then.
		try (StreamingJSONBuilder b = new StreamingJSONBuilder(out)) {
			// writeNumberField takes the number as a string and writes it unquoted, so "89"
			// appears as 89. The quotes inside the name are escaped, giving Map \"01\" in the
			// JSON.
			b.startObject().startArrayField("profile").startObject().writeNumberField("capability_id", "89")
					.writeStringField("name", "Map \"01\"").writeBooleanField("on", true).writeNullField("n")
					.writeFieldName("list").startArray().writeString("a").writeBoolean(false).writeNull().endArray()
					.endObject().endArray();
			// close ends the open root object
		}
		// The Java escapes \\\" stand for a backslash and a quote, which is how the JSON text
		// escapes the quotes inside the name value.
		assertEquals("{\"profile\":[{\"capability_id\":89,\"name\":\"Map \\\"01\\\"\",\"on\":true,\"n\":null,"
				+ "\"list\":[\"a\",false,null]}]}", out.toString("UTF-8"));

		// a write error closes the builder and surfaces as the builder's own exception
		StreamingJSONBuilder bad = new StreamingJSONBuilder(new ByteArrayOutputStream());
		// A bare writeString directly inside an object has no field name, and this is the case the
		// test expects to fail.
		assertThrows(StreamingPayloadBuilderException.class, () -> bad.startObject().writeString("value without a name"));
		// The builder rejects a null stream in its constructor, before any write is attempted.
		assertThrows(StreamingPayloadBuilderException.class, () -> new StreamingJSONBuilder(null));
	}

	@Test
	void streamsXml() throws Exception {
		// LinkedHashMap keeps insertion order, so the namespace declaration and the attributes (id
		// before lang) appear in a fixed order that the exact string comparison can rely on.
		Map<String, String> ns = new LinkedHashMap<>();
		ns.put("ju", "urn:ju");
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put("id", "1");
		attrs.put("lang", "en");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (StreamingXMLBuilder b = new StreamingXMLBuilder(out)) {
			// writeTextElement escapes the & in "/a&b" as &amp;, while writeCDataElement keeps
			// "<x>" raw inside CDATA. An element closed with no content is written as <empty/>,
			// and generateSimpleArray writes each value as an <item> inside <list>.
			b.enablePrettyPrint().startDocument("root", ns).writeComment("c")
					.startElement("ju", "categories", null, attrs).writeTextElement("ju", "uri", "/a&b")
					.writeCDataElement("data", "<x>").endElement()
					.startElement("empty").endElement().generateSimpleArray("list", "item", Arrays.asList("1", "2"))
					.endElement().endDocument();
		}
		// With pretty printing on, each nesting level adds two spaces of indent and every line
		// ends with \n, including the XML declaration line.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<root xmlns:ju=\"urn:ju\">\n  <!--c-->\n"
				+ "  <ju:categories id=\"1\" lang=\"en\">\n    <ju:uri>/a&amp;b</ju:uri>\n    <data><![CDATA[<x>]]></data>\n"
				+ "  </ju:categories>\n  <empty/>\n  <list>\n    <item>1</item>\n    <item>2</item>\n  </list>\n</root>\n",
				out.toString("UTF-8"));
	}
}
