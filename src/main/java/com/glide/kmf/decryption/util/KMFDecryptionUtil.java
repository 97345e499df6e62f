/*
 * Static helpers that run an IKMFDecrypter over a whole array or string in one call. Output is
 * collected in a KMFBufferBuilder and copied into a buffer, and the decrypter is destroyed
 * afterwards, so each decrypter instance serves one call. Any exception from decryption is logged
 * as a warning and turned into a null result.
 */
package com.glide.kmf.decryption.util;

import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.decryption.decrypter.IKMFDecrypter;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMFDecryptionUtil {
    private static final  Logger CLASS_LOG = LoggerFactory.getLogger(KMFDecryptionUtil.class);


    public static byte[] decrypt(byte[] buffer, int offset, int length, IKMFDecrypter decrypter) {
        ByteBuffer byteBuffer = decryptToByteBuffer(buffer, offset, length, decrypter);
        // The buffer's backing array is sized exactly to the decrypted bytes, so array() returns
        // all of them with nothing extra.
        return byteBuffer == null ? null : byteBuffer.array();
    }


    private static ByteBuffer decryptToByteBuffer(byte[] buffer, int offset, int length, IKMFDecrypter decrypter) {
        KMFBufferBuilder bos = new KMFBufferBuilder();
        KMFByteArrayConsumer out = (arr, off, len) -> bos.write(arr, off, len);
        byte[] result;
        try {
            decrypter.decrypt(buffer, offset, length, out);
            result = bos.buildArray();
        } catch (Exception e) {
            // Errors are swallowed here, so callers see null instead of an exception.
            result = null;
            Log.warn("Error occurred during decryption using KMFDecrypter: ", e);
        }
        ByteBuffer byteBuffer = null;
        if (result != null) {
            byteBuffer = ByteBuffer.allocate(result.length);
            // flip sets the position to 0 and the limit to the length, so the buffer is read from
            // the start.
            byteBuffer.put(result).flip();
        }
        // Runs on both the success and the failure path, since exceptions are caught above.
        decrypter.destroy();

        return byteBuffer;
    }
    public static String decrypt(String input, IKMFDecrypter decrypter) {
        Objects.requireNonNull(decrypter, "The decrypter provided to DecryptionUtil cannot be null");

        // A null string yields null, whereas the byte-array overloads read input.length and throw
        // NullPointerException on null.
        if (input == null) {
            return null;
        }

        if (CLASS_LOG.isDebugEnabled()) {
            CLASS_LOG.debug("class=DecryptionUtil, method=decrypt, input={}, decrypter={}",
                KMFIdentifierUtil.generateId(input),
                decrypter.getClass().getSimpleName()
            );
        }

        byte[] bytes = StringUtil.toBytes(input);
        byte[] output = decrypt(bytes, decrypter);
        decrypter.destroy();
        // A failed decryption stays null instead of becoming a string.
        return output == null ? null : StringUtil.fromBytes(output);
    }

    public static byte[] decrypt(byte[] input, IKMFDecrypter decrypter) {
        return decrypt(input, 0, input.length, decrypter);
    }

    public static ByteBuffer decryptToByteBuffer(byte[] input, IKMFDecrypter decrypter) {
        return decryptToByteBuffer(input, 0, input.length, decrypter);
    }
}
