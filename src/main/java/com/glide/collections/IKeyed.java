package com.glide.collections;

/**
 * An object that carries its own key, so that a collection of them can be mapped by key.
 */
public interface IKeyed<K> {

	K key();
}
