package com.glide.path;

/**
 * With a single abstract method, a lambda can supply the name.
 */
public interface INamed {
	/**
	 * @return (Short?) name of an object. The meaning of name is left for the implementers. In many cases
	 *         name is simply the last segment of a path.
	 */
	String getName();
}
