/*
 * Unchecked exception for a Content-Length mismatch; it carries the actual size so callers can
 * read it back.
 */
package com.glide.communications;

public class InvalidContentLengthException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private long              fActualSize      = -1;

    public InvalidContentLengthException(long actualSize) {
        super("Incorrect Content-Length field: Acutal Content-Length: " + actualSize);
        fActualSize = actualSize;
    }

    public long getActualSize() {
        return fActualSize;
    }
}
