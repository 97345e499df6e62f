package com.glide.io;

import java.io.Closeable;
import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.ReadableByteChannel;

/**
 * Represents a platform input that can be consumed with a stream, buffered stream, reader or channel.
 * An instance of the input is not reusable;  opening one input type invalidates any previous input type.
 * Once an input type is opened, it must be closed and the input invalidated.
 *
 */
public interface IInput extends Closeable {

    /**
     * Gets input stream for this input; once open, all other access to the input becomes invalid.<br>
     * Response stream is the stream received for an HTTP POST with a request body (such as XML feed).
     * @return non-null input stream when open otherwise null
     */
    InputStream getInputStream();

    /**
     * Gets reader for this input; once open, all other access to the input becomes invalid.<br>
     * Response reader is the reader for the input/response stream received for an HTTP POST with a request body (such as XML feed).
     * @return non-null reader or null for an invalid input
     */
    Reader getReader();

    /**
     * Gets readable byte channel for this input; once open, all other access to the input becomes invalid.<br>
     * Response reader is the readable byte channel for the input/response stream received for an HTTP POST with a request body (such as XML feed).
     * @return non-null readable byte channel for the input stream for the HTTP POST
     */
    ReadableByteChannel getInputChannel();

    /**
     * Indicates if this input is closed, which may be the case when an error occurs or reading is complete, etc.
     * @return true if the input is closed otherwise false
     */
    boolean isClosed();
}
