package com.glide.transform.transformer;

import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * Factory for {@link IChunkReader} instances.
 * 
 * @see com.glide.transform.transformer.StreamChunkReader
 */
public class ChunkReader {

	/**
	 * Creates a chunk reader for a byte channel.
	 * 
	 * @param byteChannel
	 *            {@link ReadableByteChannel} - ByteChannel
	 * @param charset
	 *            {@link java.nio.charset.Charset} - Character set to use during
	 *            encoding/decoding
	 * @param blockSize
	 *            int - Block size to read
	 * @return IChunkReader - The {@link IChunkReader} object created
	 */

	public static IChunkReader getStreamChunkReader(ReadableByteChannel byteChannel, Charset charset, int blockSize) {
		return new StreamChunkReader(byteChannel, charset, blockSize);
	}

	/**
	 * Creates a chunk reader for a character sequence.
	 * 
	 * @param document
	 *            {@link java.lang.CharSequence} - the document to be read
	 * @return IChunkReader - The {@link IChunkReader} object created
	 */

	public static IChunkReader getStringChunkReader(CharSequence document) {
		return new StringChunkReader(document);
	}
}
