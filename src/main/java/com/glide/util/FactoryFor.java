package com.glide.util;

/**
 * Like Factory, but creation takes one argument of type P.
 */
public interface FactoryFor<T, P> {

    /**
     * Constructs and returns an object
     *
     * @return The constructed object
     */
    T create(P param);
}
