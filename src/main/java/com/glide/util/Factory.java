package com.glide.util;

/**
 * Produces new instances of T without arguments.
 */
public interface Factory<T> {

    /**
     * Constructs and returns an object
     *
     * @return The constructed object
     */
    T create();
}
