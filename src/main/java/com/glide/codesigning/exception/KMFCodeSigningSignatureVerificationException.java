/*
 * Marks a signature that did not verify apart from argument and key failures, while callers can
 * still catch it as KMFCodeSigningException.
 */
package com.glide.codesigning.exception;

/**
 * A signature did not verify.
 */
public class KMFCodeSigningSignatureVerificationException extends KMFCodeSigningException {

    private static final long serialVersionUID = 1L;

    public KMFCodeSigningSignatureVerificationException(final String message) {
        super(message);
    }

    /**
     * Keeps an underlying error from the check as the cause.
     */
    public KMFCodeSigningSignatureVerificationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
