package com.draritra.commons.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

/**
 * Digital signatures, for both generating a signature from a private key, and
 * verifying a signature using a public key.
 *
 */
public final class DigitalSignature {
    /**
     * The character encoding for signature inputs, fixed so that Strings are converted to bytes the same way
     * regardless of the platform default encoding.
     */
    private static final Charset ENCODING = StandardCharsets.UTF_8;
    
    /**
     * Shared across calls. SecureRandom is safe for concurrent use, unlike Signature, which is
     * created anew in each method.
     */
    private static final SecureRandom fSecureRandom = new SecureRandom();
    
    private DigitalSignature() {}
    
    /**
     * Returns a Base64-encoded signature for the specified message.
     * 
     * @param privateKey the private key to use for signing.
     * @param message the message to be signed.
     * @return the Base64-encoded digital signature of the message.
     * @throws GeneralSecurityException if an encryption error occurs.
     */
    public static String sign(PrivateKey privateKey, String message) throws GeneralSecurityException {
        // The algorithm must match the one used in verify, or no signature produced here will
        // verify.
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(privateKey, fSecureRandom);
        // The message must be encoded with the same charset in sign and verify, or the bytes and
        // the result differ.
        byte[] data = message.getBytes(ENCODING);
        signer.update(data);
        byte[] digitalSignature = signer.sign();
        return Base64.getEncoder().encodeToString(digitalSignature);
    }
    
    /**
     * Verifies the specified Base64-encoded signature against the specified message.
     * 
     * @param publicKey the sender's public key used to verify the signature.
     * @param message the message to verify.
     * @param signature a Base64-encoded signature.
     * @return whether the Base64-encoded signature is valid for the specified message.
     * @throws GeneralSecurityException if an encryption error occurs.
     */
    public static boolean verify(PublicKey publicKey, String message, String signature) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initVerify(publicKey);
        byte[] data = message.getBytes(ENCODING);
        signer.update(data);
        
        // Malformed Base64 throws IllegalArgumentException, not GeneralSecurityException. A
        // decoded value that is not a valid signature for this key may raise SignatureException
        // instead of returning false.
        byte[] digitalSignature = Base64.getDecoder().decode(signature);
        return signer.verify(digitalSignature);
    }
}
