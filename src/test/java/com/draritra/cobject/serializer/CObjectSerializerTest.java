/*
 * One test pushes each kind of complex value through its JSON serializer and back: a typed object
 * with a nested list, loose data read against a type, mixed value lists, a collection, an object
 * holding a union, and the schema itself. Raw values are compared by path, so dates must come back
 * as equal Instant values.
 */
package com.draritra.cobject.serializer;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollection;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchema;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectUnionSchemaType;
import com.draritra.cobject.ComplexUnion;
import com.draritra.cobject.ComplexValue;
import com.draritra.cobject.ComplexValueList;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Job O3: JSON round trips of objects, value lists, collections and schemas.
 */
class CObjectSerializerTest {

	/**
	 * "kids[*].x" makes kids a list of objects with a String field x, which the test reads back as
	 * kids[0].x.
	 */
	private static ComplexObjectSchema schema() {
		return ComplexObjectSchema.create().withNamespace("o3").withTypeName("Ev")
				.addField("name", "String").addField("at", "Date").addField("n", "Integer")
				.addField("kids[*].x", "String").build();
	}

	@Test
	void o3RoundTripsObjectsListsCollectionsAndSchemas() throws Exception {
		ComplexObjectSchema s = schema();
		ComplexObject co = new ComplexObject("e", s.getType());
		co.setValue("name", "boot");
		co.setValue("at", Instant.ofEpochSecond(5));
		co.setValue("kids[0].x", "y");
		SerializerResult out = ComplexObjectSerializer.serialize(co);
		// serialize stamps the format version into its result, and deserialize reports the version
		// it read.
		assertEquals("1.0", out.getSerializerVersion());
		SerializerResult in = ComplexObjectSerializer.deserialize(out.getJson());
		assertEquals("1.0", in.getSerializerVersion());
		ComplexObject back = in.getComplexObject();
		assertEquals("boot", back.getRawValue("name"));
		assertEquals(Instant.ofEpochSecond(5), back.getRawValue("at"));
		assertEquals("y", back.getRawValue("kids[0].x"));

		// Against the Ev type, "zz" cannot be an Integer, so $.n is an unknown type; q has no
		// field, so $.q is an unknown node; the RFC 1123 date string becomes one second after the
		// epoch.
		SerializerResult data = ComplexObjectSerializer.fromJson("{\"name\":\"x\",\"n\":\"zz\",\"at\":\"Thu, 01 Jan 1970 00:00:01 GMT\",\"q\":1}", s.getType());
		assertEquals("[$.n]", data.getUnknownTypes().toString());
		assertEquals("[$.q]", data.getUnknownNodes().toString());
		assertEquals(Instant.ofEpochSecond(1), data.getComplexObject().getRawValue("at"));
		// JSON null for a list and a non-text date are plain input, not a crash
		ComplexObjectSchema tagged = ComplexObjectSchema.create().withNamespace("o3").withTypeName("Tagged").addField("tags[*]", "String").addField("at", "Date").build();
		// Only at is reported: a JSON null for the tags list is accepted, while a boolean date is
		// a type mismatch.
		assertEquals("[$.at]", ComplexObjectSerializer.fromJson("{\"tags\":null,\"at\":true}", tagged.getType()).getUnknownTypes().toString());
		// The serialization map reads an Instant from an object holding epochSecond, here 5.
		assertEquals(Instant.ofEpochSecond(5), SerializerUtil.newSerializationMap(null, null).readValue("{\"epochSecond\":5}", Instant.class));

		ComplexValueList list = new ComplexValueList(ComplexObjectNamespace.LIST);
		list.add(new ComplexValue(ComplexObjectNamespace.INTEGER, 7));
		list.add(new ComplexValue(ComplexObjectNamespace.DATE, Instant.ofEpochSecond(9)));
		// The list's own JSON keeps each entry's type, so the Integer and the Date come back as 7
		// and an Instant.
		ComplexValueList listBack = ComplexValueListSerializer.deserialize(ComplexValueListSerializer.serialize(list).getJson()).getComplexValueList();
		assertEquals(7, listBack.get(0).getValue());
		assertEquals(Instant.ofEpochSecond(9), listBack.get(1).getValue());
		// Untyped JSON data round trips unchanged, mixed number and string entries included.
		assertEquals("[7,\"x\"]", ComplexValueListSerializer.toJson(ComplexValueListSerializer.fromJson("[7,\"x\"]").getComplexValueList()).getJson());

		ComplexObjectCollection col = ComplexObjectCollection.create(ComplexObjectNamespace.STRING).withName("Names").withNamespace("o3").build();
		col.setValue(0, "a");
		col.setValue(1, "b");
		// getComplexCollection on a serialize result returns the very collection serialized, while
		// deserialize builds a new one.
		assertSame(col, col.serialize().getComplexCollection());
		ComplexObjectCollection colBack = ComplexObjectCollection.deserialize(col.serialize().getJson()).getComplexCollection();
		assertEquals(2, colBack.size());
		assertEquals("[\"a\",\"b\"]", colBack.toDataJson().getJson());

		Map<String, ComplexObjectSchemaType> alternatives = new LinkedHashMap<>();
		alternatives.put("ev", ComplexObjectSchema.create().withNamespace("o3").withTypeName("Tag").addField("name", "String").build().getType());
		ComplexObjectUnionSchemaType union = new ComplexObjectUnionSchemaType("o3", "U", ComplexObjectUnionSchemaType.UNION, alternatives);
		ComplexUnion u = new ComplexUnion("u", union);
		// Selecting the ev alternative first lets the union take the name field from the Tag type.
		u.setSelectedType("ev");
		u.setValue("name", "inner");
		ComplexObject holder = new ComplexObject("h", ComplexObjectSchema.create().withNamespace("o3").withTypeName("Holder").addField("u", union).build().getType());
		holder.setValue("u", u);
		ComplexObject holderBack = ComplexObjectSerializer.deserialize(ComplexObjectSerializer.serialize(holder).getJson()).getComplexObject();
		assertEquals("inner", holderBack.getRawValue("u.name"));
		// The selection itself survives the holder's round trip, not only the inner value.
		assertEquals("ev", ((ComplexUnion) holderBack.getRawValue("u")).getSelectedType());

		ComplexObjectSchema sBack = ComplexObjectSerializer.schemaFromJson(ComplexObjectSerializer.schemaToJson(s));
		assertEquals("o3:Ev", sBack.getType().getQualifiedName());
		// Built-in types resolve to their shared singletons after a schema round trip, so
		// assertSame holds.
		assertSame(ComplexObjectNamespace.DATE, sBack.getField("at").getType());
		assertSame(ComplexObjectNamespace.STRING, sBack.getField("kids[0].x").getType());
	}
}
