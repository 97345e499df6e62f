package com.glide.util;

/**
 * Comparisons giving -1, 0 or 1.
 */
public class MathUtil {

	public static int compSignum(long a, long b) {
		return Long.compare(a, b);
	}

	/**
	 * Compares a and b as unsigned values.
	 */
	public static int unsignedCompSignum(long a, long b) {
		return Integer.signum(Long.compareUnsigned(a, b));
	}
}
