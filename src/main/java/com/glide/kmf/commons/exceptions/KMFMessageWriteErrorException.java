/*
 * Checked exception taking a message alone or with a wrapped cause; callers must catch or declare
 * it.
 */
package com.glide.kmf.commons.exceptions;

public class KMFMessageWriteErrorException extends Exception {
    private static final long serialVersionUID = -7310834056545685403L;

    public KMFMessageWriteErrorException(String error) {
        super(error);
    }

    public KMFMessageWriteErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
