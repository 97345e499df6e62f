/*
 * Checked exception taking a message alone, or a message together with the cause it wraps.
 */
package com.glide.kmf.commons.exceptions;

public class KMFMessageReadErrorException extends Exception {
    private static final long serialVersionUID = 8212955687436102548L;

    public KMFMessageReadErrorException(String error) {
        super(error);
    }

    public KMFMessageReadErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
