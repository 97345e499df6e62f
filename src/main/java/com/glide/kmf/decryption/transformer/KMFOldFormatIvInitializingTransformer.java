/*
 * Reads the IV for old-format data. The base class is told to expect a fixed-length prefix, and
 * transform Base64 URL-decodes exactly the prefix bytes it is given and initializes the cipher
 * with the result. Unlike the current format, the key algorithm and equality-preserving settings
 * are never consulted.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.util.bytes.KMFBufferUtil;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.LoggerFactory;

/**
 *
 * IV initializing transformer for the old format.  The IV is always read from a fixed-size
 * Base64 URL-encoded prefix, regardless of the key settings.  The current format is handled
 * by KMFIvInitializingTransformer.
 *
 */
public class KMFOldFormatIvInitializingTransformer extends AKMFIvInitializingTransformer {
    private static final int BASE64_IV_PREFIX_SIZE = 24;

    static {
        CLASS_LOG = LoggerFactory.getLogger(KMFOldFormatIvInitializingTransformer.class);
    }

    KMFOldFormatIvInitializingTransformer(Cipher cipher, KMFKeyWrapper keyWrapper) {
        // The prefix length is fixed here instead of being derived from the cipher block size or
        // key metadata.
        super(cipher, keyWrapper, BASE64_IV_PREFIX_SIZE);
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
        // Wraps only prefix[offset, offset+length) without copying; the URL decoder throws
        // IllegalArgumentException on characters outside the URL-safe Base64 alphabet.
        ByteBuffer buf = ByteBuffer.wrap(prefix, offset, length);
        ByteBuffer decoded = Base64.getUrlDecoder().decode(buf);

        // The decoded IV buffer is turned into a byte array and passed to the base class's
        // initCipher.
        KMFBufferUtil.asArray(decoded, super::initCipher);
    }
}
