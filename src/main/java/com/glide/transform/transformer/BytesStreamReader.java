package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * @see StreamReader
 */
public class BytesStreamReader extends StreamReader {

	private final BytesResult fEosBytesResult = new BytesResult(null, -1);

	/**
	 * The buffer size will be defaulted to 4096 bytes.
	 *
	 * @param byteChannel ByteChannel to be read from
	 */
	public BytesStreamReader(ReadableByteChannel byteChannel) {
		fByteChannel = byteChannel;
		fReadBuffer = ByteBuffer.allocate(4096);
	}

	/**
	 * Constructor with explicit read buffer limit size.
	 *
	 * @param byteChannel ByteChannel to be read from
	 * @param bufferLimit The number of bytes to be read for the read buffer limit
	 */
	public BytesStreamReader(ReadableByteChannel byteChannel, int bufferLimit) {
		fByteChannel = byteChannel;
		fReadBuffer = ByteBuffer.allocate(bufferLimit);
	}

	@Override
	public BytesResult read() throws RecordSizeTooLargeException, IOException {
		fReadBuffer.clear();
		if (fByteChannel.read(fReadBuffer) == -1) {
			fByteChannel.close();
			return fEosBytesResult;
		}
		fReadBuffer.flip();

		return new BytesResult(fReadBuffer, 0);
	}

	public class BytesResult extends Result {

	    final ByteBuffer fBytesRead;

        public BytesResult(ByteBuffer bytesRead, int status) {
            fBytesRead = bytesRead;
            fStatus = status;
        }

        public ByteBuffer getBytesRead() {
            return fBytesRead;
        }
	}

}
