package com.glide.codesigning.exception;

/**
 * An argument of a code signing operation is missing or invalid; the message names the argument.
 */
public class KMFCodeSigningArgumentException extends KMFCodeSigningException {

    private static final long serialVersionUID = 1L;

    public KMFCodeSigningArgumentException(final String message, final String argumentName) {
        super(message + " [" + argumentName + "]");
    }
}
