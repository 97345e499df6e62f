package com.glide.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers to make collections.
 */
public class SncCollections {

	private SncCollections() {
	}

	/**
	 * Maps each element of a collection by its key, in the collection's order.
	 */
	public static <K, V extends IKeyed<K>> Map<K, V> mapForCollection(Collection<? extends V> c) {
		Map<K, V> map = newLinkedHashMap(c.size());
		for (V v : c)
			map.put(v.key(), v);

		return map;
	}

	/**
	 * A hash set sized to hold expectedSize elements without growing.
	 */
	public static <T> HashSet<T> newHashSet(int expectedSize) {
		return new HashSet<>(capacity(expectedSize));
	}

	/**
	 * A linked hash map sized to hold expectedSize entries without growing.
	 */
	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int expectedSize) {
		return new LinkedHashMap<>(capacity(expectedSize));
	}

	@SafeVarargs
	public static <T> Set<T> unmodifiableSetOf(T... values) {
		return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
	}

	public static <T> ArrayList<T> arrayList(Iterable<? extends T> it) {
		ArrayList<T> list = new ArrayList<>();
		for (T t : it)
			list.add(t);

		return list;
	}

	private static int capacity(int expectedSize) {
		return Math.max(16, (int) (expectedSize / 0.75f) + 1);
	}
}
