/*
 * Strips markup from a character stream as it is read: every character from '<' through the next
 * '>' is discarded. Single-character reads go through the same bulk filtering loop.
 */
package com.glide.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the text of HTML: everything from '&lt;' to the next '&gt;' is dropped.
 */
public class RemoveHTMLReader extends FilterReader {

	/**
	 * Kept across calls, so a tag split between two underlying reads is still skipped.
	 */
	private boolean fInTag = false;

	public RemoveHTMLReader(Reader in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		char[] c = new char[1];
		return read(c, 0, 1) == -1 ? -1 : c[0];
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		int n;
		do {
			n = super.read(buf, off, len);
			if (n == -1)
				return -1;
			int out = off;
			for (int i = off; i < off + n; i++) {
				char c = buf[i];
				if (fInTag) {
					if (c == '>')
						fInTag = false;
				} else if (c == '<')
					fInTag = true;
				else
					buf[out++] = c;
			}
			n = out - off;
		} while (n == 0);
		return n;
	}
}
