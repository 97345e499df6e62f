/*
 * AdapterRuleException subtype whose four constructors pass straight to the parent ones, so it can
 * be caught as AdapterRuleException or on its own, with message and cause kept as given.
 */
package com.glide.transform.adapter.exceptions;

public class InvalidEscapeCharacterException extends AdapterRuleException {

    private static final long serialVersionUID = 8211875944495058810L;

    /**
     * No argument constructor.
     */
    public InvalidEscapeCharacterException() {
        super();
    }

    public InvalidEscapeCharacterException(String message) {
        super(message);
    }

    public InvalidEscapeCharacterException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidEscapeCharacterException(Throwable cause) {
        super(cause);
    }

    
}
