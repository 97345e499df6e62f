/*
 * Unchecked exception for processing failures, built from a message, a cause, or both.
 */
package com.glide.communications;

public class ProcessingException extends RuntimeException {


    private static final long serialVersionUID = 1L;

    public ProcessingException(final String msg) {
        super(msg);
    }

    public ProcessingException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public ProcessingException(final Throwable cause) {
        super(cause);
    }

}
