/*
 * Reads through to whatever stream getStream() returns, fetched anew on every call, and closes it
 * the first time a read reaches its end. After that, every read returns -1 and available() returns
 * 0, and close() acts only once.
 */
package com.glide.communications;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over the stream a subclass supplies, closed as soon as its end is read.
 */
public abstract class AutoClosingInputStream extends InputStream {

	private boolean fClosed;

	public abstract InputStream getStream();

	@Override
	public int read() throws IOException {
		InputStream is = openStream();
		if (is == null)
			return -1;

		int b = is.read();
		if (b < 0)
			close();

		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		InputStream is = openStream();
		if (is == null)
			return -1;

		int n = is.read(b, off, len);
		if (n < 0)
			close();

		return n;
	}

	@Override
	public int available() throws IOException {
		InputStream is = openStream();
		return is == null ? 0 : is.available();
	}

	@Override
	public void close() throws IOException {
		if (fClosed)
			return;

		fClosed = true;
		InputStream is = getStream();
		if (is != null)
			is.close();
	}

	/**
	 * Gives null once closed, so a closed instance reads like an ended one.
	 */
	private InputStream openStream() {
		return fClosed ? null : getStream();
	}
}
