package com.glide.io;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.WritableByteChannel;

/**
 * Represents a platform output that can be consumed with a stream, buffered stream, writer or channel.
 *
 */
public interface IOutput extends Closeable {

    /**
     * Gets output stream for this output.<br>
     * Response stream is the stream sent for an HTTP GET (such as HTML page).
     * @return non-null response stream with <code>null</code> content-type
     */
    OutputStream getOutputStream();

    /**
     * Gets writer for this output.<br>
     * Response stream is the stream sent for an HTTP GET (such as HTML page).
     * @return non-null response writer with <code>null</code> content-type
     */
    Writer getWriter();

    /**
     * Gets writable byte channel for this output.<br>
     * Response stream is the stream sent for an HTTP GET (such as HTML page).
     * @return non-null channel or <code>null</code> if not supported
     */
    WritableByteChannel getOutputChannel();

    /**
     * Name-value attributes of this output, held as an IAttributes bag.
     */
    IAttributes getOutputAttributes();
}
