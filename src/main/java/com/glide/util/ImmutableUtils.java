package com.glide.util;

import java.util.Collection;

import com.google.common.collect.ImmutableSet;

/**
 * Immutable copies of collections.
 */
public class ImmutableUtils {

	/**
	 * An immutable set of the elements of c; empty when c is null.
	 */
	public static <T> ImmutableSet<T> nullSafeImmutableSetFrom(Collection<T> c) {
		return c == null ? ImmutableSet.<T>of() : ImmutableSet.copyOf(c);
	}
}
