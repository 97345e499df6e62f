package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.KMFKeyAlgorithm;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.util.bytes.KMFBufferUtil;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;

import org.slf4j.LoggerFactory;

/**
 * IV initializing transformer for the current format.  The IV is read from a Base64 URL-encoded
 * prefix whose length follows the cipher block size.  Equality-preserving keys use a static IV
 * and carry no prefix; TripleDES keys are initialized separately.
 *
 */
class KMFIvInitializingTransformer extends AKMFIvInitializingTransformer {
    static {
        CLASS_LOG = LoggerFactory.getLogger(KMFIvInitializingTransformer.class);
    }

    /**
     * The prefix length is worked out by a static method because it must be known before the
     * superclass constructor runs.
     */
    KMFIvInitializingTransformer(Cipher cipher, KMFKeyWrapper keyWrapper) {
        super(cipher, keyWrapper, getPrefixLength(cipher, keyWrapper));
    }

    @Override
    public void transform(byte[] prefix, int offset, int length, KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) {
            CLASS_LOG.debug("class={}, method=transform, operation=begin, prefix={}, offset={}, length={}, output={}",
                getClass().getSimpleName(),
                KMFIdentifierUtil.generateId(prefix),
                offset,
                length,
                KMFIdentifierUtil.generateId(output.toString())
            );
        }

        // TripleDES is checked first, so a TripleDES key never reaches the equality-preserving or
        // prefix-decoding branches.
        if (fKeyWrapper.getKMFKeyMetadata().getAlg().equalsIgnoreCase(KMFKeyAlgorithm.TRIPLEDES.getAlgorithmName())) {
            initCipherForTripleDES();
        } else if (fKeyWrapper.getKMFKeyMetadata().isEqualityPreserving()) {
            initCipherWithStaticIV(prefix);
        } else {
            // Only the given region of the prefix is decoded; invalid Base64 makes the URL decoder
            // throw IllegalArgumentException.
            ByteBuffer buf = ByteBuffer.wrap(prefix, offset, length);
            ByteBuffer decoded = Base64.getUrlDecoder().decode(buf);
            KMFBufferUtil.asArray(decoded, this::initCipher);
        }
    }

    /**
     * Both null checks run before the superclass constructor sees the arguments.
     */
    private static int getPrefixLength(Cipher cipher, KMFKeyWrapper keyWrapper) {
        Objects.requireNonNull(keyWrapper, "Key passed to the KMFIvInitializingTransformer cannot be null");
        Objects.requireNonNull(cipher, "Cipher passed to KMFIvInitializingTransformer cannot be null");

        final int NO_IV_PREFIX_SIZE = 0;

        // A TripleDES key that is not equality preserving still reserves a block-sized prefix
        // here.
        if (keyWrapper.getKMFKeyMetadata().isEqualityPreserving()) {
            return NO_IV_PREFIX_SIZE;
        } else {
            // The prefix holds the Base64-encoded IV, which is one cipher block long.
            return StringUtil.base64EncodedLength(cipher.getBlockSize(), true);
        }
    }

}
