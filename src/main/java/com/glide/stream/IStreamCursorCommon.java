/*
 * Operations shared by streams and cursors: run an operation over all remaining blocks, or drain
 * them into a terminal. Both may block while waiting for data.
 */
package com.glide.stream;

import com.glide.stream.terminal.IStreamTerminal;

public interface IStreamCursorCommon {
	public IStream processAll(IOperation op) throws InterruptedException, InstantiationException, IllegalAccessException; //Blocking operation
	public IStreamTerminal to(IStreamTerminal terminal) throws InterruptedException, InstantiationException, IllegalAccessException; //Blocking
	public IStream transformAll();

}
