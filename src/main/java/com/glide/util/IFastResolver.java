package com.glide.util;

/**
 * A fast lookup of values already computed.
 */
public interface IFastResolver {

	String get(String key);

	void put(String key, String value);
}
