/*
 * Cursor over a stream's blocks. It either reads blocks directly as a list or a single value, or
 * runs an operation over them and sends non-null results to a destination stream, which it
 * returns.
 */
package com.glide.stream;

import java.io.Serializable;
import java.util.List;

public interface IStreamCursor extends ICursorState, IStreamCursorCommon {
	public <R extends Serializable> List<R> toList(int numberOfBlocks);
	public <R extends Serializable> R to();
	public IStream getDestinationStream();
	public IStream process(IOperation op); //Non blocking operation
	public IStream process(IOperation op, int numberOfBlocks); //non blocking operation
	public IStream processUntilResult(IOperation op, int numberOfBlocks); //non blocking operation

}
