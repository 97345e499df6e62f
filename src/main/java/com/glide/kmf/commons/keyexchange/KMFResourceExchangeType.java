/*
 * Holds the one exchange type, whose getTypeName gives the lowercase wire name "keyexchange".
 */
package com.glide.kmf.commons.keyexchange;

import com.google.gson.annotations.SerializedName;

public enum KMFResourceExchangeType {
    KEY_EXCHANGE("keyexchange");

    @SerializedName("exchange_type")
    private final String fType;

    private KMFResourceExchangeType(String typeName) {
        fType = typeName;
    }
    
    public String getTypeName() {
        return fType;
    }
}
