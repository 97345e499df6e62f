package com.glide.util;

import java.util.UUID;

/**
 * Unique ids: 32 lowercase hex characters.
 */
public class Guid {

	/**
	 * A new unique id; o is the object asking for it (may be null).
	 */
	public static String generate(Object o) {
		return generateRand();
	}

	public static String generateRand() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
