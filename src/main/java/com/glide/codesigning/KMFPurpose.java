/*
 * Purposes a signature can be made for, each carrying a lowercase string id that getKmfPurpose and
 * toString return and that fromId maps back to the constant.
 */
package com.glide.codesigning;

import com.glide.codesigning.exception.KMFCodeSigningException;

public enum KMFPurpose {

    MID_SCRIPT("mid_script"),
    INTEGRATION_HUB("integration_hub");

    public String getKmfPurpose() {
        return fKmfPurpose;
    }

    private final String fKmfPurpose;

    KMFPurpose(final String kmfPurpose) {
        fKmfPurpose = kmfPurpose;
    }

    /**
     * Matches the id exactly and case-sensitively: "mid_script" gives MID_SCRIPT, while
     * "MID_SCRIPT" or null matches nothing and throws.
     */
    public static KMFPurpose fromId(final String kmfPurpose) throws KMFCodeSigningException {
        for(KMFPurpose purpose : KMFPurpose.values()){
            if( purpose.getKmfPurpose().equals(kmfPurpose) )
                return purpose;
        }

        throw new KMFCodeSigningException(String.format("KMFPurpose %s is not supported",kmfPurpose));
    }

    @Override
    public String toString() {
        return fKmfPurpose;
    }
}
