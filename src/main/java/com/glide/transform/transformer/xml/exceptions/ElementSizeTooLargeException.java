/*
 * Unchecked exception for an XML element larger than the configured buffer limit; the limit is
 * kept so callers can read it, and the message is built from it.
 */
package com.glide.transform.transformer.xml.exceptions;

public class ElementSizeTooLargeException extends RuntimeException {

    private final int fMaxSize;
    private static final long serialVersionUID = 1L;

    public ElementSizeTooLargeException(int maxSize) {
        fMaxSize = maxSize;
    }

    @Override
    public String getMessage() {
        return "Size of element exceeds configured max buffer allocation of " + fMaxSize + " bytes";
    }

    public int getMaxSize() {
        return fMaxSize;
    }
}
