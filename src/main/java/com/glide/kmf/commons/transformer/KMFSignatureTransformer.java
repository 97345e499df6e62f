package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

import java.security.Signature;
import java.security.SignatureException;

/**
 * Feeds content into an initialised {@link Signature}; emits nothing. The caller signs or
 * verifies once all content has passed.
 */
public class KMFSignatureTransformer implements IKMFTransformer {

    /** The signature receiving the content. */
    private final Signature fSignature;

    /**
     * Constructor.
     * @param signature
     *            - a signature initialised for signing or verifying
     */
    public KMFSignatureTransformer(
            final Signature signature) {
        fSignature = signature;
    }

    @Override
    public void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        try {
            fSignature.update(buffer, bufStart, bufLen);
        } catch (SignatureException e) {
            throw new KMFTransformationException("Signature update failed: " + e.toString());
        }
    }

    @Override
    public void transform(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        content(buffer, bufStart, bufLen, consumer);
    }

    @Override
    public void destroy() {
        // The signature belongs to the caller
    }
}
