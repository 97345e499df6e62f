/*
 * Adapts an already-open InputStream of known length to the HttpClient multipart PartSource
 * interface, so the stream can be sent as a named file part.
 */
package com.glide.communications;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class InputStreamPartSource implements PartSource {    
    private InputStream fInputStream;
    private long fDataLength;
    private String fName;

    public InputStreamPartSource(InputStream inputStream, long dataLength, String name) {
        fInputStream = inputStream;
        fDataLength = dataLength;
        fName = name;
    }

    public String getFileName() {
        return fName;
    }

    /**
     * Returns the same stream on every call instead of opening a new one, so the data can be read
     * only once.
     */
    public InputStream createInputStream() throws IOException {
        return fInputStream;
    }

    /**
     * The length is the caller's value and is never checked against the stream.
     */
    public long getLength() {
        return fDataLength;
    }
}
