package com.glide.util;

import java.util.Objects;

/**
 * Null-safe comparisons.
 */
public class ObjectUtil {

	/**
	 * True when both are null or a.equals(b).
	 */
	public static boolean areEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean areNotEqual(Object a, Object b) {
		return !areEqual(a, b);
	}
}
