/*
 * Holds the eight RSA CRT numbers taken from a PKCS#1 RSAPrivateKey structure and serves them
 * through the standard RSAPrivateCrtKey getters. getEncoded rebuilds the PKCS#1 structure from the
 * fields and wraps it in a PKCS#8 PrivateKeyInfo with the rsaEncryption identifier and a NULL
 * parameter. destroy drops every field reference and sets a flag. After that, getEncoded and each
 * number getter return null.
 */
package com.glide.kmf.commons.key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private CRT key, built from a PKCS#1 RSAPrivateKey structure, whose numbers can be
 * dropped with {@link #destroy()}.
 */
public class KMFDestroyableBCRSAPrivateCrtKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    private BigInteger fModulus;
    private BigInteger fPublicExponent;
    private BigInteger fPrivateExponent;
    private BigInteger fPrimeP;
    private BigInteger fPrimeQ;
    private BigInteger fPrimeExponentP;
    private BigInteger fPrimeExponentQ;
    private BigInteger fCrtCoefficient;
    /**
     * Set only by destroy and never cleared, so a destroyed key stays destroyed.
     */
    private boolean fIsDestroyed;

    /**
     * Constructor.
     *
     * @param key the PKCS#1 key structure
     */
    public KMFDestroyableBCRSAPrivateCrtKey(RSAPrivateKey key) {

        fModulus = key.getModulus();
        fPublicExponent = key.getPublicExponent();
        fPrivateExponent = key.getPrivateExponent();
        // PKCS#1 prime1 and prime2 become P and Q, and exponent1 and exponent2 become the CRT
        // exponents for P and Q.
        fPrimeP = key.getPrime1();
        fPrimeQ = key.getPrime2();
        fPrimeExponentP = key.getExponent1();
        fPrimeExponentQ = key.getExponent2();
        fCrtCoefficient = key.getCoefficient();
    }

    @Override
    public String getAlgorithm() {

        return "RSA";
    }

    @Override
    public String getFormat() {

        // Matches getEncoded, which returns a PrivateKeyInfo rather than the bare PKCS#1
        // structure.
        return "PKCS#8";
    }

    /**
     * @return the PKCS#8 PrivateKeyInfo encoding, or null once destroyed
     */
    @Override
    public byte[] getEncoded() {

        // Checked first because the fields are null after destroy and the structure cannot be
        // rebuilt from them.
        if (fIsDestroyed) {
            return null;
        }
        try {
            RSAPrivateKey key = new RSAPrivateKey(fModulus, fPublicExponent, fPrivateExponent, fPrimeP, fPrimeQ,
                    fPrimeExponentP, fPrimeExponentQ, fCrtCoefficient);
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key)
                    .getEncoded();
        } catch (IOException e) {
            // An encoding failure also gives null, the same result as a destroyed key, so callers
            // cannot tell the two apart.
            return null;
        }
    }

    @Override
    public BigInteger getModulus() {

        return fModulus;
    }

    @Override
    public BigInteger getPublicExponent() {

        return fPublicExponent;
    }

    @Override
    public BigInteger getPrivateExponent() {

        return fPrivateExponent;
    }

    @Override
    public BigInteger getPrimeP() {

        return fPrimeP;
    }

    @Override
    public BigInteger getPrimeQ() {

        return fPrimeQ;
    }

    @Override
    public BigInteger getPrimeExponentP() {

        return fPrimeExponentP;
    }

    @Override
    public BigInteger getPrimeExponentQ() {

        return fPrimeExponentQ;
    }

    @Override
    public BigInteger getCrtCoefficient() {

        return fCrtCoefficient;
    }

    @Override
    public void destroy() {

        // After this the getters return null rather than throwing.
        fModulus = null;
        fPublicExponent = null;
        fPrivateExponent = null;
        fPrimeP = null;
        fPrimeQ = null;
        fPrimeExponentP = null;
        fPrimeExponentQ = null;
        fCrtCoefficient = null;
        fIsDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {

        return fIsDestroyed;
    }
}
