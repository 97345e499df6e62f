/*
 * Checked exception that carries only a message, since no constructor accepts a cause.
 */
package com.glide.kmf.commons.exceptions;

public class KMFRestEndPointException extends Exception {
    private static final long serialVersionUID = -7359336704071633187L;

    public KMFRestEndPointException(String message) {
        super(message);
    }
}
