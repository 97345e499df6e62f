package com.glide.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * S4: paths parse, format, validate and compose; PathTree maps them.
 */
class PathJobsTest {

	@Test
	void parsesFormatsValidatesAndComposes() {
		Path p = Path.forPath("a.b[2].c");
		assertEquals("$.a.b[2].c", Path.getJPath(p));
		assertEquals("/a/b[3]/c", Path.getXPath(p));
		assertEquals(p, Path.forJPath("$.a.b[2].c"));
		assertEquals(p, Path.forXPath("/a/b[3]/c"));
		assertEquals("$.a[0][1].b", Path.getJPath(Path.forPath("a[0][1].b")));
		assertTrue(Path.isValid(PathSyntaxType.NODEPATH, "a.b[2].c"));
		assertTrue(p.isSameOrDescendantOf("a.b") && !Path.forPath("a").isSameOrDescendantOf("a.b"));
		// a quote in a quoted JPath name and a character beyond U+FFFF survive a round trip
		Path q = Path.forSegments(PathSegment.segmentFor("it's"), PathSegment.segmentFor("x"));
		assertEquals("it's", Path.forJPath(Path.getJPath(q)).rootSegment().unescapedSegmentName());
		assertEquals("\uD83D\uDE00", PathSegment.segmentFor("\uD83D\uDE00").unescapedSegmentName());
		assertEquals("a.b[2].c.d", Path.childPathFor(p, "d").toString());
		assertEquals("a.b", p.parentPath(2).toString());

		PathTree<Integer> tree = new PathTree<>();
		tree.put("a.b.c", 1);
		tree.put("a.b.d", 2);
		tree.put("a.x", 3);
		assertEquals(3, tree.size());
		assertEquals(2, tree.get("a.b.d"));
		assertEquals(2, tree.getSubtree("a.b").size());
		// a value at a path shorter than a child node, and beside a tree's own root path
		PathTree<Integer> shortTree = new PathTree<>(), rooted = new PathTree<>("r", 1);
		shortTree.put("x.a.b", 1);
		shortTree.put("x.c", 2);
		shortTree.put("x.a", 3);
		rooted.put("x", 2);
		assertEquals("3 1 1 2", shortTree.get("x.a") + " " + shortTree.get("x.a.b") + " " + rooted.get("r") + " " + rooted.get("x"));

		PathTree<String> inv = new PathTree<>();
		for (String k : List.of("inv.host1.cpu", "inv.host1.ram", "inv.host2.disk[0]", "inv.host2.disk[1]", "inv.host2.os"))
			inv.put(k, k);
		inv.remove("inv.host1.ram");
		assertEquals("4 [inv.host1.cpu, inv.host2.disk[0], inv.host2.disk[1], inv.host2.os]",
				inv.size() + " " + inv.entrySet().stream().map(e -> e.getKey().toString()).sorted().collect(Collectors.toList()));
		PathTree<String> host2 = inv.detachSubtree("inv.host2");
		assertEquals("1 [inv.host1.cpu] [inv.host2.disk[0], inv.host2.disk[1], inv.host2.os]", inv.size() + " " + inv.values()
				+ " " + host2.entrySet().stream().map(e -> e.getKey().toString()).sorted().collect(Collectors.toList()));
	}

	@Test
	void invalidTextIsRefused() {
		for (String s : new String[] { "a..b", "a.b.!c", "a.b!" })
			assertThrows(InvalidPathException.class, () -> Path.forPath(s), s);
		assertThrows(InvalidPathException.class, () -> Path.forXPath("/a/b[0]/c"));
		assertThrows(InvalidPathException.class, () -> Path.forJPath("$.a..b"));
		// a leading Bengali zero is no valid XPath index, like any other zero
		assertFalse(Path.isValid(PathSyntaxType.XPATH, "a[\u09e6]"));
		// nor is a name that begins with a digit a valid XML name
		assertThrows(InvalidPathException.class, () -> Path.getXPath(Path.forSegments(PathSegment.segmentFor("1b"))));
	}
}
