package com.draritra.cobject;

/**
 * Strongly-typed exception for an illegal field name.
 *
 */

public class IllegalFieldNameException extends IllegalArgumentException {
    /**
     * As an IllegalArgumentException subclass it is unchecked. Handlers for
     * IllegalArgumentException catch it too.
     */
    public IllegalFieldNameException(final String msg) {
        super(msg);
    }
}
