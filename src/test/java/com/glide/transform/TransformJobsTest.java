/*
 * Drives the transformer end to end through small helpers. input wraps text or bytes in a channel
 * that returns at most five bytes per read, so parsers must handle values that span reads. rows
 * and sourceRecords call transform or nextRecord until the stream state is FINISHED, and keep only
 * the results that have a row ready. plain unwraps nested ConverterResult maps and lists into
 * plain values, so a whole row can be compared as a string. The tests cover JSON, XML and
 * delimited streams, out-of-band values, the on-disk VDOM, ComplexObject input and output,
 * schema-generated definitions, SQL and shell escaping, and debug triggers.
 */
package com.glide.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollection;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchema;
import com.glide.io.IInput;
import com.glide.transform.adapter.SqlEscapeAdapterRule;
import com.glide.transform.shell.IShellToken;
import com.glide.transform.shell.ShellTokenFactory;
import com.glide.transform.sql.ISQLToken;
import com.glide.transform.sql.SQLEscapeException;
import com.glide.transform.sql.SQLTokenFactory;
import com.glide.transform.transformer.BytesStreamReader;
import com.glide.transform.transformer.ComplexObjectOutputStrategy;
import com.glide.transform.transformer.DsrConfig;
import com.glide.transform.transformer.OutputType;
import com.glide.transform.transformer.StreamParserState;
import com.glide.transform.transformer.Transformer;
import com.glide.transform.transformer.TransformerDefinition;
import com.glide.transform.transformer.TransformerDefinitionGenerator;
import com.glide.transform.transformer.TransformerResult;
import com.glide.transform.transformer.TransformerRuleList;
import com.glide.transform.transformer.TransformerType;
import com.glide.transform.transformer.exceptions.IncompleteStructureException;
import com.glide.transform.trigger.TransformerTrigger;
import com.glide.transform.trigger.TransformerTriggerType;
import com.glide.transform.trigger.TransformerTriggers;
import com.glide.util.GlideProperties;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Jobs X1-X8: the transformer over JSON, XML and delimited records, the virtual DOM, objects,
 * adapters, escaping and debug triggers.
 */
class TransformJobsTest {

	/** Input over the given text, read through a channel. */
	static IInput input(String text) {
		// The text is encoded as UTF-8 before it is wrapped.
		return input(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Input over the given bytes, read through a channel. */
	static IInput input(byte[] bytes) {
		// A few bytes per read, so values span reads
		ReadableByteChannel ch = Channels.newChannel(new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read is capped at five bytes, so for example a 12-byte input is delivered
				// as reads of 5, 5 and 2 bytes.
				return super.read(b, off, Math.min(len, 5));
			}
		});
		// Only the channel is provided. getInputStream and getReader return null, close does
		// nothing, and isClosed is always false.
		return new IInput() {
			public InputStream getInputStream() { return null; }
			public Reader getReader() { return null; }
			public ReadableByteChannel getInputChannel() { return ch; }
			public boolean isClosed() { return false; }
			public void close() { }
		};
	}

	/** All rows, each as symbol to plain value. */
	static List<Map<String, Object>> rows(Transformer t) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		TransformerResult r;
		do {
			// A call may return before any row is ready, so only ready rows are kept. The final
			// FINISHED result is also checked for a row before the loop ends.
			r = t.transform();
			if (r.isRowReady())
				rows.add(plain(r.getRow()));
		} while (r.getStreamState() != StreamParserState.STREAM_PARSER_FINISHED);
		return rows;
	}

	/** The source text of every record. */
	static List<Object> sourceRecords(Transformer t) throws Exception {
		List<Object> records = new ArrayList<>();
		TransformerResult r;
		do {
			// nextRecord yields each record's source text instead of a converted row.
			r = t.nextRecord();
			if (r.isRowReady())
				records.add(r.getSourceRecord());
		} while (r.getStreamState() != StreamParserState.STREAM_PARSER_FINISHED);
		return records;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> plain(Map<String, ConverterResult> row) {
		Map<String, Object> m = new LinkedHashMap<>();
		// LinkedHashMap keeps the row's key order, which the string comparisons depend on.
		row.forEach((k, v) -> m.put(k, plainValue(v.getValue())));
		return m;
	}

	@SuppressWarnings("unchecked")
	static Object plainValue(Object v) {
		// Nested ConverterResult values, maps (nested rows) and lists are unwrapped recursively.
		// Any other value is returned as it is.
		if (v instanceof ConverterResult)
			return plainValue(((ConverterResult) v).getValue());
		if (v instanceof Map)
			return plain((Map<String, ConverterResult>) v);
		if (v instanceof List) {
			List<Object> l = new ArrayList<>();
			((List<Object>) v).forEach(e -> l.add(plainValue(e)));
			return l;
		}
		return v;
	}

	@Test
	void x1StreamsJsonRecordsThroughRuleChains() throws Exception {
		// Each extract starts a rule chain that the following then-step changes, so id 1 becomes
		// 11 and name "a" becomes "a!".
		TransformerRuleList rules = TransformerRuleList.Builder.create(TransformerType.JSON)
				.extract("id", "id").thenAdd(10)
				.extract("name", "name").thenConcat("!")
				.build();
		// Each element of the $.items array is read as one record.
		TransformerDefinition def = TransformerDefinition.Builder.create(rules).withRecordPath("$.items").build();
		Transformer t = Transformer.getInstance(def, input("{\"items\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]}"));
		assertEquals("[{id=11, name=a!}, {id=12, name=b!}]", rows(t).toString());
	}

	@Test
	void x2StreamsXmlRecords() throws Exception {
		TransformerRuleList rules = TransformerRuleList.Builder.create(TransformerType.XML)
				.extract("name", "/item/name").extract("v", "/item/@v").build();
		// With the record path /root, each item under it is a record. The rule paths /item/name
		// and /item/@v then read a child element and an attribute.
		TransformerDefinition def = TransformerDefinition.Builder.create(rules).withRecordPath("/root").build();
		Transformer t = Transformer.getInstance(def, input("<root><item v=\"3\"><name>a</name></item><item v=\"4\"><name>b</name></item></root>"));
		assertEquals("[{name=a, v=3}, {name=b, v=4}]", rows(t).toString());
		Transformer cut = Transformer.getInstance(def, input("<root><item v=\"3\"><name>a</name>"));
		// Input cut off inside a record must raise IncompleteStructureException rather than yield
		// a partial row.
		assertTrue(assertThrows(IncompleteStructureException.class, () -> rows(cut)).getMessage().startsWith("Stream ended"));
		// a selected attribute value may hold '=', and a record of exactly the size limit is taken
		TransformerDefinition select = TransformerDefinition.Builder.create(rules).withRecordPathSelect("/root/item[@v='a=b']").build();
		// Only the item whose v attribute equals 'a=b' is selected, so the row from the first item
		// is skipped.
		assertEquals("[{name=b, v=a=b}]", rows(Transformer.getInstance(select, input("<root><item v=\"3\"><name>a</name></item><item v=\"a=b\"><name>b</name></item></root>"))).toString());
		String record = "<item v=\"4\"><name>bc</name></item>";
		// The record string is 34 characters long, so the limit is set to exactly 34.
		GlideProperties.set("com.glide.transform.xml.char_buffer_max_size", String.valueOf(record.length()));
		try {
			assertEquals("[{name=bc, v=4}]", rows(Transformer.getInstance(def, input("<root>" + record + "</root>"))).toString());
		} finally {
			// Removed in finally so the lowered limit cannot leak into other tests.
			GlideProperties.removeProperty("com.glide.transform.xml.char_buffer_max_size");
		}
	}

	@Test
	void x3NestedRowsOutOfBandDelimitedAndLeafMaps() throws Exception {
		// The rules between extractComplexNodeAsArray and endComplexNode apply to each element of
		// "parts", which yields a list of nested rows. An item with no parts yields a row with
		// only id.
		TransformerRuleList nested = TransformerRuleList.Builder.create(TransformerType.JSON)
				.extract("id", "id")
				.extractComplexNodeAsArray("parts", "parts").extract("p", "p").extract("q", "q").endComplexNode()
				.build();
		TransformerDefinition def = TransformerDefinition.Builder.create(nested).withRecordPath("$.items")
				.withOutOfBandRule("total", "$.total").withOutOfBandRule("meta", "$.meta").build();
		Transformer t = Transformer.getInstance(def, input("{\"total\":2,\"meta\":{\"c\":2},\"items\":[{\"id\":1,\"parts\":[{\"p\":\"x\",\"q\":1},{\"p\":\"y\",\"q\":2}]},{\"id\":2}]}"));
		assertEquals("[{id=1, parts=[{p=x, q=1}, {p=y, q=2}]}, {id=2}]", rows(t).toString());

		// Here meta is a nested object. The expected output shows it returned as its JSON text,
		// not as a map.
		t = Transformer.getInstance(def, input("{\"total\":2,\"meta\":{\"c\":{\"d\":\"e\"},\"f\":[1,{}]},\"items\":[{\"id\":1}]}"));
		Map<String, Object> outOfBand = new LinkedHashMap<>();
		TransformerResult r;
		do {
			r = t.transform();
			// Out-of-band values have their own ready flag and row, separate from isRowReady.
			if (r.isOutOfBandRowReady())
				outOfBand.putAll(plain(r.getOutOfBandRow()));
		} while (r.getStreamState() != StreamParserState.STREAM_PARSER_FINISHED);
		assertEquals("{total=2, meta={\"c\":{\"d\":\"e\"},\"f\":[1,{}]}}", outOfBand.toString());

		// A delimited source with "\n" between records and the double quote as the quote
		// character. The skip count of 1 drops the header line h1,h2.
		TransformerDefinition dsr = TransformerDefinition.Builder.create(TransformerRuleList.Builder.create(TransformerType.DSR).build())
				.withDsrConfig(DsrConfig.create("\n", "\"")).withRecordSkipCount(1).build();
		t = Transformer.getInstance(dsr, input("h1,h2\na,\"b\nc\"\nd,e\n"));
		// The quoted "b\nc" keeps its newline inside one record, so the input yields two records,
		// a,"b\nc" and d,e.
		assertEquals("[a,\"b\nc\", d,e]", sourceRecords(t).toString());
		// a byte that is not UTF-8 reads as the replacement character, and the text after it is kept
		t = Transformer.getInstance(dsr, input(new byte[] { 'h', '\n', 'a', (byte) 0xe9, 'b', '\n', 'c', '\n' }));
		assertEquals("[a\ufffdb, c]", sourceRecords(t).toString());
		// a read shorter than the buffer returns only the bytes read
		ByteBuffer bytes = new BytesStreamReader(input("abc").getInputChannel(), 8).read().getBytesRead();
		assertEquals(3, bytes.remaining());
		assertEquals('c', bytes.get(2));

		TransformerDefinition leaves = TransformerDefinition.Builder.create(TransformerRuleList.Builder.create(TransformerType.JSON).build()).build();
		// With no rules and no record path, the whole document becomes one ComplexObject. Each
		// nested object gains a name$ key holding its own name, and the number 1 comes back as the
		// string "1".
		Object co = Transformer.getInstance(leaves, "{\"a\":{\"b\":1,\"c\":[\"x\",\"y\"]}}").transform().getObject();
		assertEquals("{\"a\":{\"name$\":\"a\",\"b\":\"1\",\"c\":[\"x\",\"y\"]}}", ((com.draritra.cobject.ComplexObject) co).toDataJson().getJson());
		// text after a comment is still the element's value; text between children is not filed over them
		TransformerDefinition xmlLeaves = TransformerDefinition.Builder.create(TransformerRuleList.Builder.create(TransformerType.XML).build()).build();
		// The text u between the children a and c is dropped, and the comment inside c does not
		// stop t from being its value.
		co = Transformer.getInstance(xmlLeaves, "<r><a>1</a>u<c><!-- n -->t</c></r>").transform().getObject();
		assertEquals("{\"r\":{\"name$\":\"r\",\"a\":\"1\",\"c\":\"t\"}}", ((ComplexObject) co).toDataJson().getJson());
	}

	@Test
	void x4LargeJsonThroughTheVirtualDom(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		// The note holds non-ASCII characters, and the tail lies after 300 items, so the values
		// read come from far apart in the stream.
		StringBuilder big = new StringBuilder("{\"note\":\"caf\u00e9 \u00fcber \u00e5\",\"items\":[");
		for (int i = 0; i < 300; i++)
			big.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"name\":\"n").append(i).append("\"}");
		big.append("],\"tail\":{\"k\":\"end\"}}");
		TransformerRuleList rules = TransformerRuleList.Builder.create(TransformerType.JSON)
				.extract("note", "$.note").extract("last", "$.items.[299].name").extract("k", "$.tail.k").build();
		// With a block size of 2048 the input of several thousand characters is stored as blocks
		// under dir/v1, one of them the asserted 000001.blk.
		TransformerDefinition def = TransformerDefinition.Builder.create(rules).transformOnVdom("v1", dir.toString()).withVdomBlockSize(2048).build();
		Transformer t = Transformer.getInstance(def, input(big.toString()));
		// The path $.items.[299] reads the last item, and all three values come back from one
		// transform call.
		assertEquals("{note=\"caf\u00e9 \u00fcber \u00e5\", last=n299, k=end}", plain(t.transform().getRow()).toString());
		assertTrue(java.nio.file.Files.exists(dir.resolve("v1").resolve("000001.blk")));
		// discardVdom deletes the whole v1 directory.
		t.discardVdom();
		assertFalse(java.nio.file.Files.exists(dir.resolve("v1")));
		// a blank source compiles to no lexicon; its stored blocks are still discarded
		Transformer blank = Transformer.getInstance(TransformerDefinition.Builder.create(rules).transformOnVdom("v2", dir.toString()).build(), input("   "));
		blank.discardVdom();
		assertFalse(java.nio.file.Files.exists(dir.resolve("v2")));
		// a VDOM whose blocks cannot be stored fails its transform
		java.nio.file.Path notADir = java.nio.file.Files.createFile(dir.resolve("f"));
		Transformer unstored = Transformer.getInstance(TransformerDefinition.Builder.create(rules).transformOnVdom("v3", notADir.toString()).build(), input(big.toString()));
		assertThrows(com.glide.transform.transformer.exceptions.TransformerException.class, unstored::transform);
	}

	@Test
	void x5ObjectsToRowsToTextAndDefinitionsFromSchemas() throws Exception {
		ComplexObjectSchema s = ComplexObjectSchema.create().withNamespace("x5").withTypeName("Host")
				.addField("name", "String").addField("ip[*]", "String").build();
		ComplexObject co = new ComplexObject("h", s.getType());
		co.setValue("name", "db1");
		co.setValue("ip[0]", "10.0.0.1");
		co.setValue("ip[1]", "10.0.0.2");

		TransformerRuleList rules = TransformerRuleList.Builder.create(TransformerType.CO)
				.extract("host", "name").thenConcat(".local").extract("first", "ip[0]").build();
		TransformerDefinition toObject = TransformerDefinition.Builder.create(rules).withOutputStrategy(new ComplexObjectOutputStrategy(
				ComplexObjectSchema.create().withNamespace("x5").withTypeName("Row").addField("host", "String").addField("first", "String").build().getType())).build();
		TransformerResult r = Transformer.getInstance(toObject).transform(co);
		assertEquals("{host=db1.local, first=10.0.0.1}", plain(r.getRow()).toString());
		assertEquals("db1.local", ((ComplexObject) r.getObject()).getRawValue("host"));

		TransformerDefinition json = TransformerDefinition.Builder.create(rules).toOutputType(OutputType.JSON).build();
		// The JSON output writes the source object's own fields (ip and name), not the rule
		// outputs, and in the order shown, ip before name.
		assertEquals("{\"ip\":[\"10.0.0.1\",\"10.0.0.2\"],\"name\":\"db1\"}", Transformer.getInstance(json).transform(co).getDocument());
		// an array of eleven objects keeps its order: index 10 comes last, not after 1
		ComplexObject disks = new ComplexObject("d", ComplexObjectSchema.create().withNamespace("x5").withTypeName("Disks").addField("d[*].n", "Integer").build().getType());
		// Eleven elements, with indexes 0 to 10.
		for (int i = 0; i < 11; i++)
			disks.setValue("d[" + i + "].n", i);
		String doc11 = Transformer.getInstance(json).transform(disks).getDocument();
		assertTrue(doc11.startsWith("{\"d\":[{\"n\":0},{\"n\":1},") && doc11.endsWith("{\"n\":9},{\"n\":10}]}"), doc11);
		TransformerDefinition xml = TransformerDefinition.Builder.create(rules).toOutputType(OutputType.XML).build();
		// The XML root is named after the type Host, and each array element is written as its own
		// ip element.
		String doc = Transformer.getInstance(xml).transform(co).getDocument();
		assertTrue(doc.startsWith("<Host>") && doc.contains("<name>db1</name>") && doc.contains("<ip>10.0.0.2</ip>"), doc);
		ComplexObjectCollection names = ComplexObjectCollection.create(ComplexObjectNamespace.STRING).withName("Names").withNamespace("x5").build();
		names.setValue(0, "x");
		names.setValue(1, "y");
		// A collection of strings is written as a bare JSON array.
		assertEquals("[\"x\",\"y\"]", Transformer.getInstance(TransformerDefinition.Builder.create(
				TransformerRuleList.Builder.create(TransformerType.JSON).build()).build()).transform(names).getDocument());

		ComplexObjectSchema fromFeed = ComplexObjectSchema.create().withNamespace("x5").withTypeName("Feed")
				.addField("name", "String").addFieldAttribute(TransformerDefinitionGenerator.SOURCE_PATH_JSON, "host")
				.addField("port", "Integer").addFieldAttribute(TransformerDefinitionGenerator.SOURCE_PATH_JSON, "p").build();
		TransformerDefinition generated = new TransformerDefinitionGenerator(fromFeed, "$.hosts", TransformerType.JSON).createFromComplexObjectSchema();
		r = Transformer.getInstance(generated, input("{\"hosts\":[{\"host\":\"a\",\"p\":22}]}")).transform();
		// The integer 22 comes out as the string "22" in the object's data JSON.
		assertEquals("{\"port\":\"22\",\"name\":\"a\"}", ((ComplexObject) r.getObject()).toDataJson().getJson());
		// a collection of strings right under the root is read as a list, from JSON and from XML
		ComplexObjectSchema ticket = ComplexObjectSchema.create().withNamespace("x5").withTypeName("Ticket").addField("notes[*]", "String").build();
		r = Transformer.getInstance(new TransformerDefinitionGenerator(ticket, "$.tickets", TransformerType.JSON).createFromComplexObjectSchema(),
				input("{\"tickets\":[{\"notes\":[\"x\",\"y\"]}]}")).transform();
		assertEquals("{\"notes\":[\"x\",\"y\"]}", ((ComplexObject) r.getObject()).toDataJson().getJson());
		// With the record path /r, each Ticket element is a record, and its repeated notes
		// elements are collected into one list.
		r = Transformer.getInstance(new TransformerDefinitionGenerator(ticket, "/r", TransformerType.XML).createFromComplexObjectSchema(),
				input("<r><Ticket><notes>x</notes><notes>y</notes></Ticket></r>")).transform();
		assertEquals("{\"notes\":[\"x\",\"y\"]}", ((ComplexObject) r.getObject()).toDataJson().getJson());
	}

	@Test
	void x7EscapesSqlAndShell() throws Exception {
		// Each database has its own rule. Postgres doubles a single quote, MSSQL leaves a
		// backslash alone in values and doubles ] inside brackets, and MySQL doubles backticks in
		// identifiers.
		assertEquals("'it''s'", SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.POSTGRES).escapeValue("it's"));
		assertEquals("'a\\b'", SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.MSSQL).escapeValue("a\\b"));
		assertEquals("[my]]col]", SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.MSSQL).escapeIdentifier("my]col"));
		assertEquals("`a``b`", SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.MYSQL).escapeIdentifier("a`b"));
		// MySQL doubles both the quote and the backslash: in the Java literal \\\\ is two
		// backslashes, from the one backslash in the input.
		assertEquals("'O''Hara\\\\'", SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.MYSQL).escapeValue("O'Hara\\"));
		Map<String, String> config = new LinkedHashMap<>();
		config.put("database", "ORACLE");
		config.put("type", "ID");
		// With database ORACLE and type ID the adapter escapes the value as an identifier: it is
		// wrapped in double quotes and the inner double quote is doubled.
		assertEquals("\"T\"\"X\"", new SqlEscapeAdapterRule("s", "s", config).evaluate("T\"X").getValue());
		// A dot inside an Oracle identifier is rejected, not escaped.
		assertThrows(SQLEscapeException.class, () -> SQLTokenFactory.getSQLEscapeUtil(ISQLToken.DBType.ORACLE).escapeIdentifier("a.b"));

		String arg = "it's $HOME `x` \"q\"";
		String escaped = ShellTokenFactory.getShellEscapeUtil(IShellToken.ShellType.BASH).escapeShellArgument(arg);
		// bash runs printf %s on the escaped argument. Output identical to the original shows that
		// the quote, $HOME, the backticks and the double quotes were not expanded. This step needs
		// bash on the PATH.
		Process p = new ProcessBuilder("bash", "-c", "printf %s " + escaped).start();
		// readAllBytes reads until bash closes its output, so the test gets the whole printed text
		// without waiting on the process.
		assertEquals(arg, new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void x8DebugTriggerCapturesARecord() throws Exception {
		Map<String, String> sql = new LinkedHashMap<>();
		sql.put("database", "POSTGRES");
		TransformerRuleList rules = TransformerRuleList.Builder.create(TransformerType.JSON)
				.extract("name", "name").thenAdaptWith(new SqlEscapeAdapterRule("e", "esc", sql)).build();
		TransformerDefinition def = TransformerDefinition.Builder.create(rules).withId("x8").withRecordPath("$.items").build();
		// The trigger is registered in the static TransformerTriggers for transformer id x8 and
		// fires on a record containing "secret".
		TransformerTriggers.addTrigger(TransformerTrigger.Builder.create("x8", TransformerTriggerType.CONTAINS).trigger("secret").build());
		try {
			Transformer t = Transformer.getInstance(def, input("{\"items\":[{\"name\":\"plain\"},{\"name\":\"secret\"}]}"));
			List<TransformerResult> results = new ArrayList<>();
			TransformerResult r;
			do {
				r = t.transform();
				if (r.isRowReady())
					results.add(r);
			} while (r.getStreamState() != StreamParserState.STREAM_PARSER_FINISHED);
			assertEquals(2, results.size());
			// The first record does not match, so it carries no source record. The matching record
			// carries its source text, a serialized definition that includes the id, and a
			// serialized result that includes the escaped value.
			assertNull(results.get(0).getSourceRecord());
			assertEquals("{\"name\":\"secret\"}", results.get(1).getSourceRecord());
			assertEquals("'secret'", results.get(1).getRow().get("name").getValue());
			assertTrue(results.get(1).getSerializedTransformerDefinition().contains("x8"), results.get(1).getSerializedTransformerDefinition());
			assertTrue(results.get(1).getSerializedTransformerResult().contains("'secret'"));
			// markup in a captured value is escaped, so the XML stays well formed
			Map<String, ConverterResult> row = new LinkedHashMap<>();
			row.put("v", new ConverterResult("a<b>&c"));
			// The value's markup is escaped as &lt;, &gt; and &amp; inside the Value element.
			assertTrue(new TransformerResult(true, false, StreamParserState.STREAM_PARSER_FINISHED, row, null, null, null, null, null)
					.getSerializedTransformerResult().contains("<Value>a&lt;b&gt;&amp;c</Value>"));
			// a result goes through the JAXB serializer and back, with its parameters
			JaxbXmlSerializer jaxb = new JaxbXmlSerializer();
			String xml = jaxb.serialize(new ConverterResult("a<b", Map.of("k", "v"), null));
			// The serialized text is checked for the words "serializer failed", which would mean
			// the XML did not come from a successful serialization.
			assertFalse(xml.contains("serializer failed"), xml);
			ConverterResult back = jaxb.deserialize(xml, ConverterResult.class);
			assertEquals("a<b", back.getValue());
			assertEquals(Map.of("k", "v"), back.getParameters());
			// A ConverterResults list also survives the round trip with its order intact.
			assertEquals(List.of("x", "y"), jaxb.deserialize(jaxb.serialize(new ConverterResults(List.of("x", "y"))), ConverterResults.class).getValues());
		} finally {
			// Triggers live in a static registry, so this one is removed in finally so it cannot
			// fire in other tests.
			TransformerTriggers.removeTriggersForTransformer("x8");
		}
	}
}
