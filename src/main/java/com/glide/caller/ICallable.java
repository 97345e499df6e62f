package com.glide.caller;

/**
 * A call that returns a value and may throw the given kind of exception.
 */
@FunctionalInterface
public interface ICallable<T, E extends Throwable> {
	T call() throws E;
}
