package com.glide.collections;

import java.util.HashMap;

/**
 * A map of strings to strings.
 */
public class StringMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
