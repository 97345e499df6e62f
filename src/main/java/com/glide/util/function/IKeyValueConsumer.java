/*
 * Functional callback that receives a key and its value, returning nothing.
 */
package com.glide.util.function;

@FunctionalInterface
public interface IKeyValueConsumer<K, V> {
	void put(K key, V value);
}
