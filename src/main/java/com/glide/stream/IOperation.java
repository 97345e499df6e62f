/*
 * Maps one serializable input to an output; StreamCursor treats a null result as nothing to emit.
 */
package com.glide.stream;

import java.io.Serializable;

public interface IOperation<T extends Serializable, K extends Serializable> {
	public K operate(T input, ICursorState cursor);
}
