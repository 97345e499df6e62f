/*
 * Returns the whole document as one chunk on the first call, then null on every later call or when
 * given null.
 */
package com.glide.transform.transformer;

public class StringChunkReader implements IChunkReader {

	private CharSequence fDocument;

	public StringChunkReader(CharSequence document) {
		this.fDocument = document;
	}

	@Override
	public CharSequence getNextChunk() {
		if (fDocument == null) {
			return null;
		}

		CharSequence nextChunk = this.fDocument;
		this.fDocument = null;

		return nextChunk;
	}

}
