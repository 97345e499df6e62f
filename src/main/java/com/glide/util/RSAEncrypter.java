/*
 * Encrypts bytes with an RSA public key under OAEP padding with SHA-256, through the provider
 * registered as BCFIPS, using the same transformation string as the matching decrypter. The key is
 * either given directly or built from X.509-encoded bytes by that provider's KeyFactory.
 */
package com.glide.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts data with an RSA public key using OAEP padding
 */
public class RSAEncrypter {
    static final String RSA = "RSA";
    private static final String ALGORITHM_WITH_PADDING = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String BOUNCY_CASTLE_FIPS_PROVIDER = "BCFIPS";

    private final PublicKey fPublicKey;

    public RSAEncrypter(PublicKey publicKey) {
        fPublicKey = publicKey;
    }

    public RSAEncrypter(byte[] x509EncodedKeyBytes) throws InvalidKeySpecException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(x509EncodedKeyBytes);

        try {
            // A failed provider or algorithm lookup becomes an IllegalArgumentException, and
            // malformed key bytes propagate as InvalidKeySpecException.
            KeyFactory kf = KeyFactory.getInstance(RSA, BOUNCY_CASTLE_FIPS_PROVIDER);
            fPublicKey = kf.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unexpected algorithm exception", e);
        } catch (NoSuchProviderException e) {
            throw new IllegalArgumentException("BouncyCastle not installed. Please reinflate.", e);
        }
    }

    public byte[] encryptBytes(byte[] plain) throws GeneralSecurityException {
        // A fresh Cipher is created on each call, so calls on one instance share only the final
        // key. Input longer than the key size minus the OAEP overhead makes doFinal throw.
        Cipher cipher = Cipher.getInstance(ALGORITHM_WITH_PADDING, BOUNCY_CASTLE_FIPS_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, fPublicKey);

        // Encrypt the plaintext using the public key
        return cipher.doFinal(plain);
    }
}
