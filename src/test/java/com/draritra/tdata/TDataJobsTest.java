/*
 * Checks that typed data survives a round trip through a Gson tree. The deserializer builds data
 * values from JSON and the serializer writes them back, and the two trees are compared for
 * equality. Facets attached with addFacets are written as sibling keys ending in $value_facets,
 * keyed by facet class name, and restored on reading. The tests also check that strings that look
 * like numbers stay strings, that a complex object serializes under its name, that path
 * expressions index into lists, and how array elements inherit facets.
 */
package com.draritra.tdata;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectSchema;
import com.draritra.cobject.datamap.ComplexObjectDataValue;
import com.draritra.tdata.impl.MapFacet;
import com.draritra.tdata.json.JsonDeserializer;
import com.draritra.tdata.json.JsonSerializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/**
 * Job O7: typed data over JSON - wrap, serialize, navigate by path.
 */
class TDataJobsTest {

	@Test
	void o7WrapsSerializesAndNavigates() throws Exception {
		JsonElement json = JsonParser.parseString("{\"id\":\"x\",\"n\":3,\"ok\":true,\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
		IDataValue root = new JsonDeserializer().fromJsonTree(json);
		assertTrue(root.isDataMap());
		assertEquals(3, root.asDataMap().getValue("n").asNumber().intValue());
		assertTrue(root.asDataMap().getValue("ok").asBoolean());
		// Equality with the parsed input shows that the number 3, the boolean and the nested list
		// all come back as the same JSON kinds.
		assertEquals(json, new JsonSerializer().toJsonTree(root));
		MapFacet rootFacet = new MapFacet();
		rootFacet.addAttribute("src", "feed");
		MapFacet idFacet = new MapFacet();
		idFacet.addAttribute("key", "true");
		// A separate small map keeps the expected facet JSON short while still placing a root
		// facet and a field facet.
		IDataValue small = new JsonDeserializer().fromJsonTree(JsonParser.parseString("{\"id\":\"x\"}"));
		small.addFacets(rootFacet);
		small.asDataMap().getValue("id").addFacets(idFacet);
		// The field's facets sit beside it under the key id.$value_facets, and the root's sit
		// under $value_facets, each mapping a class name to its attribute map.
		assertEquals(JsonParser.parseString("{\"id\":\"x\",\"id.$value_facets\":{\"com.draritra.tdata.impl.MapFacet\":{\"key\":\"true\"}},"
				+ "\"$value_facets\":{\"com.draritra.tdata.impl.MapFacet\":{\"src\":\"feed\"}}}"), new JsonSerializer().toJsonTree(small));
		// a field's facets, read first, come with the root's, which stay in place
		IDataValue back = new JsonDeserializer().fromJsonTree(new JsonSerializer().toJsonTree(small));
		assertEquals(2, back.asDataMap().getValue("id").getFacets(MapFacet.class).count());
		assertEquals(1, back.getFacets(MapFacet.class).count());
		// text stays text, whatever it looks like
		JsonElement texts = JsonParser.parseString("{\"code\":\"007\",\"zip\":\"01234\",\"n\":\"42\",\"b\":\"true\"}");
		// Quoted "007", "01234", "42" and "true" must come back quoted. If the reader coerced
		// them, the serializer would write 7, 1234, 42 and true unquoted, and the trees would
		// differ.
		assertEquals(texts, new JsonSerializer().toJsonTree(new JsonDeserializer().fromJsonTree(texts)));
		IDataList items = root.asDataMap().getValue("items").asDataList();
		// assertSame shows that turning the list into a stream and back yields the same list
		// object, not a copy.
		assertSame(items, items.toStream().asDataList());

		// The schema gives field v the type Number and field n the type Integer, and the object's
		// name m becomes the outer key when serialized.
		ComplexObject co = new ComplexObject("m", ComplexObjectSchema.create().withNamespace("o7").withTypeName("M")
				.addField("v", "Number").addField("n", "Integer").build().getType());
		co.setValue("v", 1.5);
		co.setValue("n", 2);
		// The complex object is wrapped as a data value, and its fields come out as JSON numbers
		// 1.5 and 2 inside the object keyed m.
		assertEquals(JsonParser.parseString("{\"m\":{\"v\":1.5,\"n\":2}}"), new JsonSerializer().toJsonTree(new ComplexObjectDataValue(co)));

		IDataMap map = root.asDataMap();
		// /items/[0]/name takes map key items, then list index 0, then key name, which gives "a";
		// index 1 gives "b".
		assertEquals("a", map.getValue(DataPath.fromXPath("/items/[0]/name")).asString());
		assertEquals("b", map.getValue(DataPath.fromXPath("/items/[1]/name")).asString());
	}

	@Test
	void o7FacetsOfArrayElements() {
		// elements of a field's array read the facets beside that field; a root array has none
		IDataValue field = new JsonDeserializer().fromJsonTree(JsonParser.parseString(
				"{\"items\":[1],\"items.$value_facets\":{\"com.draritra.tdata.impl.MapFacet\":{\"k\":\"v\"}}}"));
		// The single element of items reports one MapFacet, the one written beside items.
		assertEquals(1, field.asDataMap().getValue("items").asDataStream().iterator().next().getFacets(MapFacet.class).count());
		// A root-level array has no sibling key that could carry facets, so neither the array nor
		// its elements, the number 1 and the list [2], report any.
		IDataValue array = new JsonDeserializer().fromJsonTree(JsonParser.parseString("[1,[2]]"));
		assertEquals(0, array.getFacets(MapFacet.class).count());
		for (IDataValue e : array.asDataStream())
			assertEquals(0, e.getFacets(MapFacet.class).count());
		// every element and the array value get them, once however often asked, and they are written back
		JsonElement shared = JsonParser.parseString("{\"items\":[1,2],\"items.$value_facets\":{\"com.draritra.tdata.impl.MapFacet\":{\"k\":\"v\"}}}");
		// deepCopy gives the reader its own tree, so shared still holds the original text when it
		// is compared with the re-serialized output.
		IDataValue two = new JsonDeserializer().fromJsonTree(shared.deepCopy());
		for (IDataValue e : two.asDataMap().getValue("items").asDataStream())
			assertEquals(1, e.getFacets(MapFacet.class).count());
		assertEquals(1, two.asDataMap().getValue("items").getFacets(MapFacet.class).count());
		assertEquals(1, two.asDataMap().getValue("items").getFacets(MapFacet.class).count());
		// Equality with shared shows that the facets come back out as the single
		// items.$value_facets key, not one copy per element.
		assertEquals(shared, new JsonSerializer().toJsonTree(two));
	}
}
