/*
 * Lists the three exchange frequencies with their lowercase wire names, and fromName maps a wire
 * name back to its constant.
 */
package com.glide.kmf.commons.keyexchange;

import com.google.gson.annotations.SerializedName;

public enum KMFResourceExchangeFrequencyType {
    AD_HOC("adhoc"),
    ONE_TIME_CLONE("one_time_clone"),
    RECURRING_CLONE("recurring_clone");

    @SerializedName("exchange_frequency")
    private final String fType;

    private KMFResourceExchangeFrequencyType(String typeName) {
        fType = typeName;
    }
    
    public String getTypeName() {
        return fType;
    }
    
    public static KMFResourceExchangeFrequencyType fromName(String typeName) {
        for (KMFResourceExchangeFrequencyType value : KMFResourceExchangeFrequencyType.values()) {
            // Case-sensitive exact match, so "AdHoc", an unknown name or null returns null rather
            // than throwing.
            if (value.getTypeName().equals(typeName)) {
                return value;
            }
        }
        return null;
    }
}
