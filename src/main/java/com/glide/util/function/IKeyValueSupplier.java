/*
 * Functional lookup that returns a value for a given key.
 */
package com.glide.util.function;

@FunctionalInterface
public interface IKeyValueSupplier<K, V> {
    V get(K key);
}
