/*
 * Tests for the complex-object model: schema and type building, path reads and writes, value
 * lists, schema JSON inference and merging, JavaScript conversion and facet filtering. Most tests
 * build the Person schema through the person helper under a namespace no other test uses, so their
 * types stay apart in the shared namespace registry. One test reloads the package in its own class
 * loader to watch static initialization from a clean start.
 */
package com.draritra.cobject;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.ComplexObjectEnumType;
import com.draritra.cobject.path.ComplexObjectPathResolver;
import com.draritra.cobject.serializer.COSchemaJsonMerger;
import com.draritra.cobject.serializer.COSchemaJsonUtil;
import com.draritra.cobject.serializer.ComplexObjectSerializer;
import com.draritra.cobject.serializer.SchemaJsonCleanser;
import com.glide.path.PathSyntaxType;
import com.glide.script.RhinoEnvironment;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Scriptable;

/**
 * Jobs O1, O2, O4, O5 and O6: schemas, objects by path, schema inference, JavaScript objects, facets.
 */
class CObjectJobsTest {

	/**
	 * Field paths describe structure: "tags[*]" declares a collection of String and "addr.city" a
	 * nested object with a city field, as the schema JSON in the first test shows.
	 */
	private static ComplexObjectSchema person(String ns) {
		return ComplexObjectSchema.create().withNamespace(ns).withTypeName("Person")
				.addField("name", "String").addField("age", "Integer").addField("tags[*]", "String")
				.addField("addr.city", "String").build();
	}

	@Test
	void o1DefinesSchemasAndTypes() throws Exception {
		ComplexObjectSchema s = person("o1");
		assertEquals("o1:Person", s.getType().getQualifiedName());
		assertTrue(s.getField("tags").getType() instanceof ComplexObjectCollectionType);
		assertEquals(ComplexObjectNamespace.STRING, ((ComplexObjectCollectionType) s.getField("tags").getType()).getElementType());
		ComplexObjectCollectionType ints = ComplexObjectCollectionType.create().withElementType("Integer").build();
		assertSame(ComplexObjectNamespace.INTEGER, ints.getElementType());
		ComplexObjectEnumType color = new ComplexObjectEnumType("o1", "Color", new String[] {"red", "blue"});
		assertTrue(ComplexObjectNamespace.ENUM.isAssignableFrom(color));
		Map<String, ComplexObjectSchemaType> alternatives = new LinkedHashMap<>();
		alternatives.put("person", s.getType());
		ComplexObjectUnionSchemaType union = new ComplexObjectUnionSchemaType("O1Union", alternatives);
		assertSame(s.getType(), union.getUnionType("person"));
		// The expected order name, addr, age, tags differs from the order the fields were added.
		assertEquals("{\"o1:Person\":{\"name\":\"String\",\"addr\":{\"city\":\"String\"},\"age\":\"Integer\",\"tags\":[\"String\"]}}",
				ComplexObjectSerializer.schemaToJson(s));
		// A simple field has no fields below it; a subtype without own fields inherits its supertype's
		assertNull(s.getField("name.age"));
		assertNull(s.getField("tags[0].age"));
		// Because this is assertSame, the inherited field must be the supertype's own object, not
		// a copy.
		ComplexObjectSchema sub = ComplexObjectSchema.create().withNamespace("o1").withTypeName("Sub").withSupertype(s.getType()).build();
		assertSame(s.getField("name"), sub.getField("name"));
	}

	@Test
	void o1NamedNamespaceKeepsItsTypes() throws Exception {
		ComplexObjectSchema s = person("o1ns");
		assertSame(s.getType(), ComplexObjectNamespace.get("o1ns").getType("Person"));
		// Creating the enum registers Color in namespace o1ns, which is how schemaFromJson
		// resolves the reference "o1ns:Color" on the next line.
		new ComplexObjectEnumType("o1ns", "Color", new String[] {"red"});
		ComplexObjectSchema car = ComplexObjectSerializer.schemaFromJson("{\"o1ns:Car\":{\"color\":\"o1ns:Color\"}}");
		assertEquals("o1ns:Color", car.getField("color").getType().getQualifiedName());
	}

	@Test
	void o1BuiltInTypesSetWhenACollectionTypeLoadsFirst() throws Exception {
		// A fresh copy of the package, first touched through ComplexObjectCollectionType
		String pkg = "com.draritra.cobject.";
		// The loader is child-first for this package only: it defines those classes itself from
		// the parent's class files, so their static initializers run again from scratch, while all
		// other classes come from the parent.
		ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith(pkg))
					return super.loadClass(name, resolve);
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] b = in.readAllBytes();
						c = defineClass(name, b, 0, b.length);
					} catch (java.io.IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return c;
			}
		};
		// Reflection is needed because these classes are distinct from the ones this test was
		// compiled against; building a collection type is the first touch of the package in the
		// fresh loader.
		Object builder = fresh.loadClass(pkg + "ComplexObjectCollectionType").getMethod("create").invoke(null);
		builder.getClass().getMethod("withElementType", String.class).invoke(builder, "Integer");
		builder.getClass().getMethod("build").invoke(builder);
		Class<?> ns = fresh.loadClass(pkg + "ComplexObjectNamespace");
		// The three built-in types must be set even though initialization began at
		// ComplexObjectCollectionType rather than ComplexObjectNamespace.
		assertNotNull(ns.getField("LIST").get(null));
		assertNotNull(ns.getField("OBJECT").get(null));
		assertNotNull(ns.getField("STREAM").get(null));
	}

	@Test
	void o2ReadsAndEditsObjectsByPath() throws Exception {
		ComplexObject co = new ComplexObject("p", person("o2").getType());
		co.setValue("name", "Ann");
		co.setValue("addr.city", "Oslo");
		co.setValue("tags[0]", "a");
		co.setValue("tags[1]", "b");
		assertEquals("b", co.getRawValue("tags[1]"));
		assertEquals("Oslo", co.getRawValue("addr.city"));
		co.clearValue("name");
		assertNull(co.getRawValue("name"));

		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a/b", "x");
		// XPath indices start at 1, so c[1] and c[2] become the first and second entries of list
		// c, giving [1,2] below; the element name is also recorded under "name$".
		m.put("a/c[1]", 1);
		m.put("a/c[2]", 2);
		ComplexObject od = new OnDemandComplexObject().createComplexObject(m, PathSyntaxType.XPATH);
		assertEquals("{\"a\":{\"name$\":\"a\",\"b\":\"x\",\"c\":[1,2]}}", ComplexObjectSerializer.toJson(od).getJson());
	}

	@Test
	void o2EditsValueLists() {
		ComplexValueList list = new ComplexValueList(ComplexObjectNamespace.LIST);
		for (int i : new int[] {7, 8, 7, 9})
			list.add(new ComplexValue(ComplexObjectNamespace.INTEGER, i));
		// A null value removes that entry, not an earlier equal one
		((IComplexValue) (Object) list.getFacetedChildren().get(2)).setValue(null);
		assertEquals("[7, 8, 9]", Arrays.toString(list.stream().map(IComplexValue::getValue).toArray()));
		list.replaceAll(v -> v.getValue().equals(8) ? new ComplexValue(ComplexObjectNamespace.INTEGER, 80) : v);
		assertEquals("[7, 80, 9]", Arrays.toString(list.stream().map(IComplexValue::getValue).toArray()));
		// Removing through a sublist's iterator shrinks the sublist; cleared values can be added elsewhere
		java.util.List<IComplexValue> sub = list.subList(0, 2);
		java.util.Iterator<IComplexValue> it = sub.iterator();
		it.next();
		// The removal also takes 7 out of the backing list, so list becomes [80, 9] and first
		// below is 80.
		it.remove();
		assertEquals(1, sub.size());
		IComplexValue first = list.get(0);
		list.clear();
		new ComplexValueList(ComplexObjectNamespace.LIST).add(first);
	}

	@Test
	void o4InfersMergesAndCleansSchemaJson() throws Exception {
		OnDemandComplexObject od = new OnDemandComplexObject();
		Map<String, Object> m1 = new LinkedHashMap<>();
		m1.put("a.b", "x");
		Map<String, Object> m2 = new LinkedHashMap<>();
		m2.put("a.c[0]", 1);
		m2.put("d", true);
		String inferred = COSchemaJsonUtil.toSchemaJson(Arrays.asList(od.createComplexObject(m1, PathSyntaxType.NODEPATH),
				od.createComplexObject(m2, PathSyntaxType.NODEPATH)));
		// Inference from these on-demand objects types every leaf as Any and combines both maps
		// into one schema.
		assertEquals("{\"a\":{\"b\":\"Any\",\"c\":[\"Any\"]},\"d\":\"Any\"}", inferred);
		// Merging unions the keys of nested objects: a gets b from the first object and c from the
		// second, and d is added.
		assertEquals("{\"a\":{\"b\":\"String\",\"c\":\"Integer\"},\"d\":\"Boolean\"}", COSchemaJsonMerger.mergeJsonObjects(Arrays.asList(
				JsonParser.parseString("{\"a\":{\"b\":\"String\"}}").getAsJsonObject(),
				JsonParser.parseString("{\"a\":{\"c\":\"Integer\"},\"d\":\"Boolean\"}").getAsJsonObject())));
		// An empty list says nothing about its element type, so the typed list from the other
		// object wins.
		assertEquals("{\"a\":[\"String\"]}", COSchemaJsonMerger.mergeJsonObjects(Arrays.asList(
				JsonParser.parseString("{\"a\":[]}").getAsJsonObject(), JsonParser.parseString("{\"a\":[\"String\"]}").getAsJsonObject())));
		// The single-key wrapper object is replaced by its value, and the list's one-key element
		// by "Integer", leaving only x.
		assertEquals("{\"x\":[\"Integer\"]}", SchemaJsonCleanser.cleanse(JsonParser.parseString("{\"$0:$1\":{\"x\":[{\"$2\":\"Integer\"}]}}")).toString());
	}

	@Test
	void o5ObjectsToAndFromJavaScript() throws Exception {
		ComplexObject co = new ComplexObject("p", person("o5").getType());
		co.setValue("name", "Ann");
		co.setValue("tags[0]", "a");
		// get enters the Rhino environment before any JavaScript object is made; exit in finally
		// leaves it whatever happens.
		RhinoEnvironment.get();
		try {
			Scriptable js = (Scriptable) ComplexObjectSerializer.toJSObject(co);
			assertEquals("Ann", js.get("name", js));
			js.put("name", js, "Bo");
			ComplexObject back = ComplexObjectSerializer.fromJSObject(js, new ComplexObject(co.getType())).getComplexObject();
			assertEquals("Bo", back.getRawValue("name"));
			assertEquals("a", back.getRawValue("tags[0]"));
		} finally {
			RhinoEnvironment.exit();
		}
	}

	@Test
	void o6FacetsAndPathTrees() throws Exception {
		// addFieldAttribute marks the field added just before it, so only id carries key=true.
		ComplexObjectSchema s = ComplexObjectSchema.create().withNamespace("o6").withTypeName("T")
				.addField("id", "String").addFieldAttribute("key", "true").addField("name", "String").build();
		assertEquals("true", s.getDefaultFieldFacetAttribute("id", "key").get());
		assertFalse(s.getDefaultFieldFacetAttribute("name", "key").isPresent());
		ComplexObject co = new ComplexObject(s.getType());
		co.setValue("id", "1");
		co.setValue("name", "n");
		SimpleMapFacet mark = new SimpleMapFacet();
		mark.addAttribute("pii", "yes");
		Object markValue = com.draritra.cobject.facet.Facet.facetValueOf(mark);
		assertEquals("{pii=yes}", markValue.toString());
		// The facet goes on the name field's value only; the plain path tree still lists both
		// fields.
		co.setFacetOnFieldValue(com.glide.path.Path.forPath("name"), mark);
		assertEquals("{id=1, name=n}", co.toPathTree().toString());
		// WithAnyFacet keeps only fields carrying a facet of the named class, which leaves name.
		assertEquals("{name=n}", co.toPathTree(new ComplexObjectPathResolver.WithAnyFacet(SimpleMapFacet.class.getName())).toString());
	}
}
