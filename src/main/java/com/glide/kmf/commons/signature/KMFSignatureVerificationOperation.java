/*
 * Checks signatures over a byte array or an input stream with the public key held in a
 * KMFKeyWrapper. The public verify overloads use SHA512WITHRSA by default or the algorithm name
 * from the given enum. They hand off to private overloads that require a non-null key whose
 * metadata key type is 1, cast it to PublicKey and call the inherited core verify method.
 * getKMFOutputObject adapts this for IKMFOperation: it reads the signature from
 * getDataToBeVerified and the content from getBytes or getInputStream, and returns the result
 * encoded as a single byte.
 */
package com.glide.kmf.commons.signature;

import com.glide.codesigning.KMFSignatureAlgorithm;
import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFOperation;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.KMFObject;
import com.glide.kmf.commons.core.KMFCoreSignatureVerificationOperation;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Objects;

/**
 * Class to provide APIs for verifying signatures with verification key and returning respective output (case) whether
 * verified or not
 * 
 */
public class KMFSignatureVerificationOperation extends KMFCoreSignatureVerificationOperation
        implements IKMFOperation {

    /**
     * The signature comes first and the signed content second; SHA512WITHRSA is used when no
     * algorithm is given.
     */
    public boolean verify(byte[] signedByteArrayToVerify, byte[] byteArrayContentToBeVerified,
            KMFKeyWrapper verificationKey)
            throws CryptoOperationException, SignatureException, InvalidKeyException {
        return verify(signedByteArrayToVerify, byteArrayContentToBeVerified,
                KMFSignatureAlgorithm.SHA512WITHRSA.getAlgorithm(), verificationKey);
    }

    /**
     * signatureAlgorithm must be non-null, because getAlgorithm is dereferenced before the key
     * checks run.
     */
    public boolean verify(byte[] signedByteArrayToVerify, byte[] byteArrayContentToBeVerified,
            KMFSignatureAlgorithm signatureAlgorithm, KMFKeyWrapper verificationKey)
            throws CryptoOperationException, SignatureException, InvalidKeyException {
        return verify(signedByteArrayToVerify, byteArrayContentToBeVerified, signatureAlgorithm.getAlgorithm(),
                verificationKey);
    }

    /**
     * The stream variant of the default-algorithm overload; the stream supplies the content that
     * the signature covers.
     */
    public boolean verify(byte[] signedByteArrayToVerify, InputStream inputStream,
            KMFKeyWrapper verificationKey)
            throws CryptoOperationException, InvalidKeyException, SignatureException {
        return verify(signedByteArrayToVerify, inputStream,
                KMFSignatureAlgorithm.SHA512WITHRSA.getAlgorithm(), verificationKey);
    }

    /**
     * The stream variant taking an explicit algorithm enum; the enum is turned into its name
     * before the checks in the private overload.
     */
    public boolean verify(byte[] signedByteArrayToVerify, InputStream inputStream,
            KMFSignatureAlgorithm signatureAlgorithm, KMFKeyWrapper verificationKey)
            throws CryptoOperationException, InvalidKeyException, SignatureException {
        return verify(signedByteArrayToVerify, inputStream, signatureAlgorithm.getAlgorithm(), verificationKey);
    }

    /**
     * A null key fails fast, and a key whose metadata type is not 1 is rejected with
     * CryptoOperationException before any cast happens.
     */
    private boolean verify(byte[] signedByteArrayToVerify, byte[] byteArrayContentToBeVerified,
            String signatureAlgorithm, KMFKeyWrapper verificationKey)
            throws CryptoOperationException, SignatureException, InvalidKeyException {
        Objects.requireNonNull(verificationKey, "Verification key cannot be null");
        // key type 1 is a public key
        if (verificationKey.getKMFKeyMetadata().getKeyType() != 1) {
            throw new CryptoOperationException("Signature cannot be performed with a non-public key");
        }
        // Casts to the JCA PublicKey type that the inherited core verify overload takes.
        return verify(signedByteArrayToVerify, byteArrayContentToBeVerified, signatureAlgorithm,
                (PublicKey) verificationKey.getKey());
    }

    private boolean verify(byte[] signedByteArrayToVerify, InputStream inputStream,
            String signatureAlgorithm, KMFKeyWrapper verificationKey)
            throws CryptoOperationException, InvalidKeyException, SignatureException {
        // The signature, key and algorithm name are each null-checked first, so each one that is
        // missing raises a NullPointerException with its own message.
        Objects.requireNonNull(signedByteArrayToVerify, "Signature to verify cannot be null");
        Objects.requireNonNull(verificationKey, "Verification key cannot be null");
        Objects.requireNonNull(signatureAlgorithm, "Signature Algorithm to verify cannot be null");
        if (verificationKey.getKMFKeyMetadata().getKeyType() != 1) {
            throw new CryptoOperationException("Signature cannot be performed with a non-public key");
        }
        return verify(signedByteArrayToVerify, inputStream, signatureAlgorithm,
                (PublicKey) verificationKey.getKey());
    }

    /**
     * getDataToBeVerified supplies the signature and is passed as the first argument. The content
     * comes from getBytes, or from getInputStream only when getBytes is null.
     */
    @Override
    public KMFObject getKMFOutputObject(KMFObject kmfInputObject) throws CryptoOperationException {
        KMFObject kmfOutputObject = new KMFObject();
        boolean isVerified = false;
        try {

            if (kmfInputObject.getBytes() != null)
                isVerified = verify(kmfInputObject.getDataToBeVerified(), kmfInputObject.getBytes(),
                        kmfInputObject.getKMFSignatureAlgorithm(), kmfInputObject.getKeyUseToOperateWith());
            else
                isVerified = verify(kmfInputObject.getDataToBeVerified(), kmfInputObject.getInputStream(),
                        kmfInputObject.getKMFSignatureAlgorithm(), kmfInputObject.getKeyUseToOperateWith());
        } catch (SignatureException e) {
            // This wraps errors the same way the signing operation does, so callers deal only with
            // CryptoOperationException.
            throw new CryptoOperationException("Signature generation error: ", e);
        } catch (InvalidKeyException e) {
            throw new CryptoOperationException("Provided Invalid key for generating signature: ", e);
        }
        // For example, a matching signature yields the output bytes {1} and a mismatch yields {0}.
        // A failed match is not an exception, so callers must read this byte.
        byte res = isVerified ? (byte) 1 : 0;
        kmfOutputObject.setBytes(new byte[] {res});
        // Unlike the signing output, no key wrapper is set on this object.
        kmfOutputObject.setFormatted(false);
        return kmfOutputObject;
    }
}
