/*
 * Fixed set of key types, each with a case-insensitive text id, a numeric cipher type and a name
 * for the operations allowed while inactive. Every constructor call adds the new instance to a
 * shared list, which fromTypeId scans in declaration order. After all constants exist, the static
 * block links the public and private halves of each asymmetric pair as inverses. The three
 * symmetric types get no inverse.
 */
package com.glide.kmf.commons.meta;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class KMFKeyType {
    /**
     * Declared before the constants so the list already exists when each constructor appends to
     * it. Moving it below them would leave it null during class initialization.
     */
    private static final List<KMFKeyType> ALL_VALUES_LIST = new LinkedList<>();
    /**
     * Public types use cipher type 1, private types use 2 and symmetric types use 3.
     */
    public static final KMFKeyType SYMMETRIC_HMAC = new KMFKeyType("sym_hmac", 3, "mac_verification");
    public static final KMFKeyType PRIVATE_SIGNATURE_GENERATION = new KMFKeyType("private_sig_gen", 2, "signature_verification");
    public static final KMFKeyType PUBLIC_SIGNATURE_VERIFICATION = new KMFKeyType("public_sig_ver", 1, "signature_verification");
    public static final KMFKeyType SYMMETRIC_DATA_ENCRYPTION = new KMFKeyType("sym_data_enc", 3, "symmetric_decryption");
    public static final KMFKeyType PUBLIC_DATA_ENCRYPTION = new KMFKeyType("public_data_enc", 1, "asymmetric_decryption");
    public static final KMFKeyType PRIVATE_DATA_DECRYPTION = new KMFKeyType("private_data_dec", 2, "asymmetric_decryption");
    public static final KMFKeyType PUBLIC_KEY_WRAPPING = new KMFKeyType("public_key_wrap", 1, "asymmetric_unwrapping");
    public static final KMFKeyType PRIVATE_KEY_UNWRAPPING = new KMFKeyType("private_key_unwrap", 2, "asymmetric_unwrapping");
    public static final KMFKeyType SYMMETRIC_KEY_ENCRYPTION = new KMFKeyType("sym_key_enc", 3, "symmetric_unwrapping");

    private final String fTypeId;
    private final int fCipherType;
    /**
     * Not final, because the two types of a pair refer to each other and can only be linked after
     * both have been built.
     */
    private KMFKeyType fInverseType;
    private final String fOperationsWhenInactive;

    private static List<KMFKeyType> values() {
        return Collections.unmodifiableList(ALL_VALUES_LIST);
    }

    private KMFKeyType(String id, int cipherType, String operationsWhenInactive) {
        Objects.requireNonNull(id);
        this.fTypeId = id;
        this.fCipherType = cipherType;
        this.fOperationsWhenInactive = operationsWhenInactive;
        ALL_VALUES_LIST.add(this);
    }

    public static KMFKeyType fromTypeId(String typeId) {
        for (KMFKeyType keyType : values()) {
            // A null typeId matches nothing, so it ends in the IllegalArgumentException like any
            // other unknown id.
            if (keyType.fTypeId.equalsIgnoreCase(typeId)) {
                return keyType;
            }
        }

        throw new IllegalArgumentException("Unknown typeid : " + typeId);
    }

    private void setInverseType(KMFKeyType inverseType) {
        this.fInverseType = inverseType;
    }

    public Optional<KMFKeyType> getInverseType() {
        // Empty for the sym_ types, which the static block never links.
        return Optional.ofNullable(this.fInverseType);
    }

    public int getCipherType() {
        return this.fCipherType;
    }

    public String getTypeId() {
        return this.fTypeId;
    }

    public String getOperationsWhenInactive() {
        return this.fOperationsWhenInactive;
    }

    static {
        PRIVATE_SIGNATURE_GENERATION.setInverseType(PUBLIC_SIGNATURE_VERIFICATION);
        PUBLIC_SIGNATURE_VERIFICATION.setInverseType(PRIVATE_SIGNATURE_GENERATION);
        PUBLIC_DATA_ENCRYPTION.setInverseType(PRIVATE_DATA_DECRYPTION);
        PRIVATE_DATA_DECRYPTION.setInverseType(PUBLIC_DATA_ENCRYPTION);
        PUBLIC_KEY_WRAPPING.setInverseType(PRIVATE_KEY_UNWRAPPING);
        PRIVATE_KEY_UNWRAPPING.setInverseType(PUBLIC_KEY_WRAPPING);
    }
}
