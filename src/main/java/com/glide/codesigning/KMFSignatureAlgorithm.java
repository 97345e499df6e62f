/*
 * Names the RSA signature algorithms KMF can use, each constant holding the algorithm name string
 * passed to signature operations. Two lookups turn external values into constants, and both fall
 * back to SHA256WITHRSA instead of failing.
 */
package com.glide.codesigning;

import com.glide.util.StringUtil;

/**
 * Signature Algorithm used for KMF
 *
 */
public enum KMFSignatureAlgorithm {

    SHA256WITHRSA("SHA256withRSA"),
    SHA384WITHRSA("SHA384withRSA"),
    SHA512WITHRSA("SHA512withRSA"),

    SHA3_256WITHRSA("SHA3-256withRSA"),
    SHA3_384WITHRSA("SHA3-384withRSA"),
    SHA3_512WITHRSA("SHA3-512withRSA"),

    SHA1_WITH_RSA_MGF1("SHA1withRSAandMGF1"),
    SHA256_WITH_RSA_MGF1("SHA256withRSAandMGF1"),
    SHA384_WITH_RSA_MGF1("SHA384withRSAandMGF1"),
    SHA512_WITH_RSA_MGF1("SHA512withRSAandMGF1");

    private final String fAlgorithm;

    KMFSignatureAlgorithm(final String algorithm) {
        fAlgorithm = algorithm;
    }

    /**
     * Returns the signature algorithm that represented by it.
     *
     * @return
     */
    public String getAlgorithm() {
        return fAlgorithm;
    }

    /**
     * Hash names are matched exactly. For SHA-2 hashes, StringUtil.nil(padding) selects the plain
     * RSA constant and any other padding selects the MGF1 one, e.g. ("SHA384", non-nil padding)
     * gives SHA384_WITH_RSA_MGF1. SHA-3 hashes ignore padding, and any other hash, such as "SHA1"
     * or "sha256", yields SHA256WITHRSA.
     */
    public static KMFSignatureAlgorithm fromHashAndPadding(final String hash, final String padding) {
        switch (hash) {
            case "SHA256":
                return StringUtil.nil(padding) ? SHA256WITHRSA : SHA256_WITH_RSA_MGF1;
            case "SHA384":
                return StringUtil.nil(padding) ? SHA384WITHRSA : SHA384_WITH_RSA_MGF1;
            case "SHA512":
                return StringUtil.nil(padding) ? SHA512WITHRSA : SHA512_WITH_RSA_MGF1;
            case "SHA3256":
                return SHA3_256WITHRSA;
            case "SHA3384":
                return SHA3_384WITHRSA;
            case "SHA3512":
                return SHA3_512WITHRSA;
            default:
                return SHA256WITHRSA;
        }
    }


    /**
     * Returns the signature algorithm that using it KMF identifier
     *
     * @return
     */
    public static KMFSignatureAlgorithm fromId(final String algorithmId) {

        // Compares against the algorithm name string, and since all names are distinct,
        // fromId(a.toString()) returns a for every constant; an unknown or null id yields
        // SHA256WITHRSA.
        for(KMFSignatureAlgorithm algorithm  : KMFSignatureAlgorithm.values() ) {
            if( algorithm.getAlgorithm().equals(algorithmId) ) {
                return algorithm;
            }
        }

        return SHA256WITHRSA;
    }

    @Override
    public String toString() {
        return fAlgorithm;
    }
}
