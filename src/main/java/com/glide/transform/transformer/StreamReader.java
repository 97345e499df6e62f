package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Base class for readers that read data from a {@link java.nio.channels.ReadableByteChannel} (the channel).
 * See the implementing subclasses for how they do it.
 */
public abstract class StreamReader {
	/**
	 * Maximum number of bytes we will save to be retrieved
	 */
	public static final int BUFFER_LIMIT = 4096;

	/**
	 * Status flag used for {@link Result#getStatus()}.
	 * <p>
	 * Indicates the most recent call to {@link #read} was successful.
	 */
	public static final int READ_NORMAL = 0;
	/**
	 * Status flag used for {@link Result#getStatus()}.
	 * <p>
	 * Indicates the channel has reached the end of its stream.
	 */
	public static final int END_OF_STREAM = -1;

	ReadableByteChannel fByteChannel;

	ByteBuffer fReadBuffer;

	public StreamReader() {
	}

	/**
	 * Reads from the channel, as according to the specific StreamReader instance, and returns the result.
	 */
	public abstract Result read() throws RecordSizeTooLargeException, IOException;

	/**
	 * Non-static inner class, so every Result is bound to an enclosing StreamReader instance.
	 */
	public abstract class Result {

		/**
		 * Package-private so subclasses in this package can set it. Until assigned it is 0, which
		 * equals READ_NORMAL.
		 */
		int fStatus;

		public int getStatus() {
			return fStatus;
		}
	}

}
