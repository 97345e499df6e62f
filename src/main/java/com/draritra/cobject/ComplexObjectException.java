/*
 * Unchecked exception for complex object errors, such as a collection type builder rejecting a
 * non-collection supertype; each constructor passes its arguments straight to RuntimeException.
 */
package com.draritra.cobject;

public class ComplexObjectException extends RuntimeException {
    public ComplexObjectException() {
        super();
    }

    public ComplexObjectException(String message) {
        super(message);
    }

    public ComplexObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ComplexObjectException(Throwable cause) {
        super(cause);
    }

    /**
     * The flags decide whether suppressed exceptions are recorded and whether the stack trace is
     * writable.
     */
    public ComplexObjectException(String message, Throwable cause, boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
