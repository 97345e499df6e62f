package com.glide.codesigning.exception;

/**
 * The key given for a code signing operation cannot be used.
 */
public class KMFCodeSigningInvalidKeyException extends KMFCodeSigningException {

    private static final long serialVersionUID = 1L;

    public KMFCodeSigningInvalidKeyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
