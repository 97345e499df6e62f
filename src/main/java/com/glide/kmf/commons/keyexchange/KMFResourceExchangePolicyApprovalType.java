/*
 * Maps each approval type to the code string "1" or "2" that getValue returns.
 */
package com.glide.kmf.commons.keyexchange;

/**
 * 1 - Single exchange, 
 * 2 - Recurring exchange
 *
 */
public enum KMFResourceExchangePolicyApprovalType {
    ONE_TIME("1"), RECURRING("2"); 
    
    private final String fValue;
    
    private KMFResourceExchangePolicyApprovalType(String value) {
        fValue = value;
    }
    
    public String getValue() {
        return fValue;
    }
}
