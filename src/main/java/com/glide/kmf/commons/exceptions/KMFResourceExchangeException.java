package com.glide.kmf.commons.exceptions;

import com.glide.kmf.commons.keyexchange.KMFResourceExchangeErrorCode;

/**
 * Exception class for Resource Exchange operations
 */
public class KMFResourceExchangeException extends Exception {

    private static final long serialVersionUID = 9222130775649019448L;
    /**
     * Set only by the message-and-code constructor. The other two constructors leave it null, so
     * getErrorCode may return null and callers must allow for that.
     */
    private KMFResourceExchangeErrorCode fErrorCode;
    
    /**
     * Constructor for Resource Exchange class.
     * @param message
     * @param e
     */
    public KMFResourceExchangeException(String message, Throwable e) {
        super(message, e);
    }
    
    /**
     * Constructor for Resource Exchange class.
     * @param message
     */
    public KMFResourceExchangeException(String message) {
        super(message);
    }
    
    /**
     * Constructor for Resource Exchange class.
     * 
     * @param message
     * @param errorCode
     */
    public KMFResourceExchangeException(String message, KMFResourceExchangeErrorCode errorCode) {
        super(message);
        fErrorCode = errorCode;
    }
    
    public KMFResourceExchangeErrorCode getErrorCode() {
        return fErrorCode;
    }
}
