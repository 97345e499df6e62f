/*
 * Verifies a signature over a byte array or a stream against the public key of a given X.509
 * certificate, using a KMFCoreSignatureVerificationOperation and the algorithm name held by a
 * KMFSignatureAlgorithm. Both verify overloads share one contract: they return true on success and
 * report every failure by throwing, so callers never receive false. Exceptions from the underlying
 * operation are mapped into the code-signing exception types.
 */
package com.glide.codesigning;

import com.glide.codesigning.exception.KMFCodeSigningArgumentException;
import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.exception.KMFCodeSigningInvalidKeyException;
import com.glide.codesigning.exception.KMFCodeSigningSignatureVerificationException;
import com.glide.codesigning.interfaces.ICodeSigningVerifier;
import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.core.KMFCoreSignatureVerificationOperation;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class KMFCoreVerifier implements ICodeSigningVerifier {

    private final X509Certificate fVerificationCertificate;
    private final KMFSignatureAlgorithm fKMFSignatureAlgorithm;

    public KMFCoreVerifier(final X509Certificate verificationCertificate, final KMFSignatureAlgorithm kmfSignatureAlgorithm) {
        fVerificationCertificate = verificationCertificate;
        fKMFSignatureAlgorithm = kmfSignatureAlgorithm;
    }

    /**
     * Defaults to SHA1_WITH_RSA_MGF1, so a verifier built this way passes the algorithm name
     * "SHA1withRSAandMGF1" to the operation.
     */
    public KMFCoreVerifier(final X509Certificate verificationCertificate) {
        this(verificationCertificate, KMFSignatureAlgorithm.SHA1_WITH_RSA_MGF1);
    }

    @Override
    public boolean verify(final byte[] signature, final byte[] data) throws KMFCodeSigningException {
        // Only the signature is checked here; the data argument goes to the operation as given.
        if( signature == null ) {
            throw new KMFCodeSigningArgumentException("Signature is null", "signature");
        }

        // A fresh operation is created per call, so the verifier keeps no per-call state beyond
        // its two final fields.
        KMFCoreSignatureVerificationOperation operation = new KMFCoreSignatureVerificationOperation();
        try {
            boolean wasVerified = operation.verify(signature, data, fKMFSignatureAlgorithm.getAlgorithm(), fVerificationCertificate.getPublicKey());
            // A false result is turned into an exception, which is why the method can only return
            // true or throw.
            if (!wasVerified) {
                throw new KMFCodeSigningSignatureVerificationException("Failed to verify signature.");
            }

            return true;

        } catch ( SignatureException | CryptoOperationException e) {
            // SignatureException and CryptoOperationException both become a signature-verification
            // failure, while InvalidKeyException below becomes KMFCodeSigningInvalidKeyException;
            // each is built from the caught exception's message and cause.
            throw new KMFCodeSigningSignatureVerificationException(e.getMessage(), e.getCause());
        } catch ( InvalidKeyException e ) {
            throw new KMFCodeSigningInvalidKeyException(e.getMessage(), e.getCause());
        }
    }

    @Override
    public boolean verify(final byte[] signature, final InputStream data) throws KMFCodeSigningException {
        // Same flow as the byte-array overload; only the data type and the reported argument name
        // differ.
        if( signature == null ) {
            throw new KMFCodeSigningArgumentException("Cannot verify a null signature", "metadata.signature");
        }

        KMFCoreSignatureVerificationOperation operation = new KMFCoreSignatureVerificationOperation();
        try {
            boolean wasVerified = operation.verify(signature, data, fKMFSignatureAlgorithm.getAlgorithm(), fVerificationCertificate.getPublicKey());
            if (!wasVerified) {
                throw new KMFCodeSigningSignatureVerificationException("Failed to verify signature.");
            }

            return true;

        } catch ( SignatureException | CryptoOperationException e) {
            throw new KMFCodeSigningSignatureVerificationException(e.getMessage(), e.getCause());
        } catch ( InvalidKeyException e ) {
            throw new KMFCodeSigningInvalidKeyException(e.getMessage(), e.getCause());
        }
    }
}
