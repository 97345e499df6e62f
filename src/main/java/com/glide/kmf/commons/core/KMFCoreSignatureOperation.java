package com.glide.kmf.commons.core;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.transformer.KMFSignatureTransformer;
import com.glide.kmf.commons.util.transform.KMFTransformerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Objects;

/**
 * This class provides methods to generates signature.
 * 
 */
public class KMFCoreSignatureOperation {

    /**
     * This method generates a signature for the provided content.
     * 
     * @param contentToSign data for which the signature is to be generated.
     * @param signAlgo Signature Algorithm e.g. "SHA256withECDSA"
     * @param privateKey The private key to be used for signing
     * @return Computed signature
     * @throws CryptoOperationException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public byte[] sign(byte[] contentToSign, String signAlgo, PrivateKey privateKey)
            throws CryptoOperationException, SignatureException, InvalidKeyException {
        // These checks run before the try, so a null content or key escapes as a plain
        // NullPointerException and is not wrapped in CryptoOperationException. signAlgo is not
        // checked here.
        Objects.requireNonNull(contentToSign, "Message to sign cannot be null");
        Objects.requireNonNull(privateKey, "Private key cannot be null");

        try {
            // The provider is fixed to BCFIPS. If it is not registered, getInstance throws
            // NoSuchProviderException, which is reported below as CryptoOperationException.
            Signature signature = Signature.getInstance(signAlgo, "BCFIPS");
            // initSign must come before update, because update on an uninitialised Signature
            // throws SignatureException.
            signature.initSign(privateKey);
            signature.update(contentToSign);
            return signature.sign();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoOperationException("Could not find key algorithm for signature: " + e.toString(), e);
        } catch (NoSuchProviderException e) {
            throw new CryptoOperationException("Could not find key provider for signature: " + e.toString(), e);
        } catch (SignatureException e) {
            // The exception is rethrown as the same type so callers keep their catch clauses, with
            // the original attached as the cause.
            throw new SignatureException("Error generating signature: " + e.toString(), e);
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException("Invalid key is provided for signature generation: " + e.toString(), e);
        } catch (RuntimeException e) {
            // Any unchecked failure from the provider is turned into the checked
            // CryptoOperationException.
            throw new CryptoOperationException("Exception while generating signature: " + e.toString(), e);
        }
    }

    /**
     * This method generates a signature for the provided content.
     * 
     * @param contentStreamToSign inputstream for which the signature is to be generated.
     * @param signAlgo Signature Algorithm e.g. "SHA256withECDSA"
     * @param privKey The private key to be used for signing
     * @return Computed signature
     * @throws CryptoOperationException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public byte[] sign(InputStream contentStreamToSign, String signAlgo, PrivateKey privKey) throws CryptoOperationException, SignatureException, InvalidKeyException {
        // As in the byte array overload, nulls fail before the try and are not wrapped.
        Objects.requireNonNull(contentStreamToSign, "Message to sign cannot be null");
        Objects.requireNonNull(privKey, "Private key cannot be null");

        try {
            Signature signature = Signature.getInstance(signAlgo, "BCFIPS");

            signature.initSign(privKey);
            KMFSignatureTransformer sigTransform = new KMFSignatureTransformer(signature);
            KMFTransformerInputStream tis = new KMFTransformerInputStream(contentStreamToSign, sigTransform);
            tis.read();
            tis.close();
            // sign() is called only after the stream has been read and closed. It also resets the
            // Signature to its state right after initSign.
            return signature.sign();

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoOperationException("Could not find key algorithm for signature: " + e.toString(), e);
        } catch (NoSuchProviderException e) {
            throw new CryptoOperationException("Could not find key provider for signature: " + e.toString(), e);
        } catch (SignatureException e) {
            throw new SignatureException("Error generating signature: " + e.toString(), e);
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException("Invalid key for provided for signature generation: " + e.toString(), e);
        } catch (RuntimeException e) {
            throw new CryptoOperationException("Exception while generating signature: " + e.toString(), e);
        } catch (IOException e) {
            // IOException from reading or closing the stream reaches the caller as
            // CryptoOperationException, not IOException.
            throw new CryptoOperationException("Exception while parsing inputstream: " + e.toString(), e);
        }
    }
} // end class KMFCoreSignatureOperation
