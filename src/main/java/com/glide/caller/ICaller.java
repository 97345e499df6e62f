package com.glide.caller;

/**
 * Runs a call on behalf of a named caller.
 */
public interface ICaller<T> {
	<E extends Throwable> T call(ICallable<T, E> callable) throws E;
}
