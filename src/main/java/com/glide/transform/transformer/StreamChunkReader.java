package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;
import com.glide.util.Log;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public class StreamChunkReader implements IChunkReader {
	private CharsStreamReader fStreamReader;
	private int fBlockSize;

	public StreamChunkReader(ReadableByteChannel byteChannel, Charset charset, int blockSize) {
		if (byteChannel == null)
			throw new IllegalArgumentException("Chunk reader cannot read from null input.");

		this.fBlockSize = blockSize;
		this.fStreamReader = new CharsStreamReader(byteChannel, fBlockSize, charset);
	}

	/**
	 * Returns null for any status other than READ_NORMAL, including end of stream. If the read
	 * throws, the exception is logged and rethrown as an unchecked IllegalStateException.
	 */
	@Override
	public CharSequence getNextChunk() {
		CharSequence result = null;
		try {
			CharsStreamReader.CharsResult charsResult = fStreamReader.read();
			int status = charsResult.getStatus();
			if (status == StreamReader.READ_NORMAL) {
				result = charsResult.getCharsRead();
			}
		} catch (RecordSizeTooLargeException | IOException ex) {
			Log.warn(String.format("Couldn't read input: %s", ex.getMessage()));
			throw new IllegalStateException("Couldn't read input", ex);
		}
		return result;
	}

}
