/*
 * Single-argument consumer whose accept may throw checked exception E.
 */
package com.glide.util.function;

@FunctionalInterface
public interface IThrowingConsumer<T, E extends Exception> {
	void accept(final T t) throws E;
}
