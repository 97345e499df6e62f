/*
 * Read-only view of a cursor's state, which is passed to each operation.
 */
package com.glide.stream;

public interface ICursorState {
	public boolean isReady();
	public boolean isDone();
	public boolean isOpInFlight();
}
