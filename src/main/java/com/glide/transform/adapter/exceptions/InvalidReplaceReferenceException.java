package com.glide.transform.adapter.exceptions;

/**
 * An Exception thrown when a Replace Reference is used that does not reference a valid replace substitution
 * digit.
 */
public class InvalidReplaceReferenceException extends AdapterRuleException {

    private static final long serialVersionUID = 1L;
    
    /**
     * The constructors mirror AdapterRuleException, so callers can catch this type alone or
     * through the base type.
     */
    public InvalidReplaceReferenceException() {
        super();
    }
    
    public InvalidReplaceReferenceException(String message) {
        super(message);
    }
    
    public InvalidReplaceReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public InvalidReplaceReferenceException(Throwable cause) {
        super(cause);
    }
    
}
