/*
 * Immutable pairing of a key id with a flag for whether the key is Base64 encoded, compared by
 * value.
 */
package com.glide.kmf.commons.meta;

import java.util.Objects;

public class KMFMetadata {
    private final String fKeyId;
    private final boolean fIsBase64Encoded;

    public KMFMetadata(String keyId, boolean isBase64Encoded) {
        this.fKeyId = keyId;
        this.fIsBase64Encoded = isBase64Encoded;
    }

    public String getKeyId() {
        return this.fKeyId;
    }

    public boolean isBase64Encoded() {
        return this.fIsBase64Encoded;
    }

    @Override
    public String toString() {
        // Any call throws instead of returning text, including implicit calls made by string
        // concatenation.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            KMFMetadata kmfMetadata = (KMFMetadata)o;
            // Both fields must match, and two null key ids count as equal.
            return this.fIsBase64Encoded == kmfMetadata.fIsBase64Encoded && Objects.equals(this.fKeyId, kmfMetadata.fKeyId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.fKeyId, this.fIsBase64Encoded});
    }
}
