/*
 * A closeable stream that hands out cursors, either newly made or one kept per thread, and runs
 * the common cursor operations.
 */
package com.glide.stream;

public interface IStream extends AutoCloseable, IStreamCursorCommon {
	public IStreamCursor newCursor() throws InstantiationException, IllegalAccessException;
	public IStreamCursor newCursor(String id) throws InstantiationException, IllegalAccessException;
	public IStreamCursor getThreadCursor() throws InstantiationException, IllegalAccessException;


}
