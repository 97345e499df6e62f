package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

/**
 * Streams content through a {@link Cipher}. The cipher must be initialised before the first
 * content arrives (by the caller, or by a transformer that runs earlier in the chain).
 */
public class KMFCipherTransformer implements IKMFTransformer {

    /** The cipher doing the work. */
    private final Cipher fCipher;

    /**
     * Constructor.
     * @param cipher
     *            - the cipher, initialised now or before the first content
     */
    public KMFCipherTransformer(
            final Cipher cipher) {
        fCipher = cipher;
    }

    @Override
    public void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        if (bufLen == 0) {
            return;
        }
        emit(fCipher.update(buffer, bufStart, bufLen), consumer);
    }

    @Override
    public void finish(
            final KMFByteArrayConsumer consumer) {
        try {
            emit(fCipher.doFinal(), consumer);
        } catch (GeneralSecurityException e) {
            throw new KMFTransformationException("Cipher could not complete: " + e.toString());
        }
    }

    @Override
    public void transform(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        content(buffer, bufStart, bufLen, consumer);
        finish(consumer);
    }

    @Override
    public void destroy() {
        try {
            fCipher.init(Cipher.DECRYPT_MODE, KMFKeyWrapper.NULL_KEY.getKey());
        } catch (InvalidKeyException e) {
            // Ignore
        }
    }

    private static void emit(
            final byte[] out,
            final KMFByteArrayConsumer consumer) {
        if (out != null && out.length != 0) {
            consumer.accept(out, 0, out.length);
        }
    }
}
