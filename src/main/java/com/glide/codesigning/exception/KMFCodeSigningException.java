/*
 * Root checked exception of the code signing commands; the argument, invalid key and signature
 * verification exceptions extend it, so one catch covers them.
 */
package com.glide.codesigning.exception;

/**
 * A code signing operation failed.
 */
public class KMFCodeSigningException extends Exception {

    private static final long serialVersionUID = 1L;

    public KMFCodeSigningException(final String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause.
     */
    public KMFCodeSigningException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
