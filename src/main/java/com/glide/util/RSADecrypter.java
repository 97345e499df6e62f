/*
 * Decrypts RSA ciphertext with a private key under OAEP padding with SHA-256, through the security
 * provider registered as BCFIPS. The key is either passed in ready-made or built from PKCS#8 bytes
 * by that provider's KeyFactory. Each decryption builds its own Cipher, so calls share only the
 * final key field.
 */
package com.glide.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Decrypts data with an RSA private key using OAEP padding
 */
public class RSADecrypter {
    static final String RSA = "RSA";
    private static final String ALGORITHM_WITH_PADDING = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String BOUNCY_CASTLE_FIPS_PROVIDER = "BCFIPS";

    private final PrivateKey fPrivateKey;

    public RSADecrypter(PrivateKey privateKey) {
        fPrivateKey = privateKey;
    }

    public RSADecrypter(byte[] pkcs8EncodedPrivateKey) throws InvalidKeySpecException {
        KeySpec spec = new PKCS8EncodedKeySpec(pkcs8EncodedPrivateKey);

        try {
            // A missing algorithm or a missing provider is rethrown as an unchecked
            // IllegalArgumentException, while malformed key bytes surface as the declared
            // InvalidKeySpecException.
            KeyFactory kf = KeyFactory.getInstance(RSA, BOUNCY_CASTLE_FIPS_PROVIDER);
            fPrivateKey = kf.generatePrivate(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unexpected algorithm exception", e);
        } catch (NoSuchProviderException e) {
            throw new IllegalArgumentException("BouncyCastle not installed. Please reinflate.", e);
        }
    }

    public byte[] decryptBytes(byte[] plaintext) throws GeneralSecurityException {
        return decryptBytes(plaintext, fPrivateKey);
    }

    public static byte[] decryptBytes(byte[] plaintext, PrivateKey pkcs8EncodedPrivateKey) throws GeneralSecurityException {
        // The static form lets callers decrypt with any private key without keeping an instance
        // around.
        Cipher cipher = Cipher.getInstance(ALGORITHM_WITH_PADDING, BOUNCY_CASTLE_FIPS_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, pkcs8EncodedPrivateKey);
        return cipher.doFinal(plaintext);
    }
}
