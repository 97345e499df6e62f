package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * @see StreamReader
 */
public class CharsStreamReader extends StreamReader {

    private final CharBuffer fCharBuffer;
    private final CharsetDecoder fDecoder;

	private final CharsResult fEosCharsResult = new CharsResult(null, -1);

	/**
	 * The buffer size will be defaulted to 4096 and the
	 * character set to UTF-8.
	 *
	 * @param byteChannel ByteChannel to be read from
	 */
	public CharsStreamReader(ReadableByteChannel byteChannel) {
		this(byteChannel, 4096, null);
	}

	/**
	 * The character set will be defaulted to UTF-8.
	 *
	 * @param byteChannel ByteChannel to be read from
	 * @param bufferLimit The number of bytes to be read for the read buffer limit
	 */
	public CharsStreamReader(ReadableByteChannel byteChannel, int bufferLimit) {
        this(byteChannel, bufferLimit, null);
	}

	/**
	 * The buffer size will be defaulted to 4096.
	 *
	 * @param byteChannel ByteChannel to be read from
	 * @param charset Character set to use during encoding/decoding
	 */
	public CharsStreamReader(ReadableByteChannel byteChannel, Charset charset) {
	    this(byteChannel, 4096, charset);
	}

	/**
	 * Constructor with explicit read buffer limit size and character set.
	 *
	 * @param byteChannel ByteChannel to be read from
	 * @param bufferLimit  The number of bytes to be read for the read buffer limit
	 * @param charset    Character set to use during encoding/decoding
	 */
	public CharsStreamReader(ReadableByteChannel byteChannel, int bufferLimit, Charset charset) {
		fByteChannel = byteChannel;
		fReadBuffer = ByteBuffer.allocate(bufferLimit);
		fCharBuffer = CharBuffer.allocate(bufferLimit);

		charset = (null == charset ? StandardCharsets.UTF_8 : charset);
		// Malformed or unmappable bytes become the replacement character, as in InputStreamReader.
		fDecoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public CharsResult read() throws RecordSizeTooLargeException, IOException {
	    if (fReadBuffer.position() > 0 && fReadBuffer.position() < fReadBuffer.limit()) {
            /*
             * Bytes left undecoded by the last read are kept (moved to the start
             * of the buffer) and new data is read after them.
             */
			fReadBuffer.compact();
	    }
	    else {
	        fReadBuffer.clear();
	    }

        fCharBuffer.clear();

		if (fByteChannel.read(fReadBuffer) == -1) {
			fByteChannel.close();
			return fEosCharsResult;
		}
        fReadBuffer.flip();
        /*
         * Decode bytes into chars with endOfInput false, as more input may
         * follow; incomplete byte sequences stay in the read buffer.
         */
        fDecoder.decode(fReadBuffer, fCharBuffer, false);
        /*
         * Make the charBuffer available for reading.
         */
        fCharBuffer.flip();

		return new CharsResult(fCharBuffer, 0);
	}

	public class CharsResult extends Result {

	    final CharBuffer fCharsRead;

        public CharsResult(CharBuffer charsRead, int status) {
            fCharsRead = charsRead;
            fStatus = status;
        }

        public CharBuffer getCharsRead() {
            return fCharsRead;
        }
	}

}
