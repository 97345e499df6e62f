/*
 * Turns bytes or strings into Base64 identifiers by hashing their first 16 bytes with one shared
 * digest; strings are encoded as UTF-8 first.
 */
package com.glide.kmf.commons.util.bytes;

import com.glide.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Utility class for generating unique values based on inputs.
 */

public class KMFIdentifierUtil {

    private static MessageDigest MESSAGE_DIGEST;

    private static final String SHA_256 = "SHA-256";
    private static final String SHA_1 = "SHA-1";

    private static final Base64.Encoder ENCODER;

    static {
        // SHA-256 is tried first, then SHA-1; if neither exists, the digest stays null and every
        // generateId call returns null.
        try {
            MESSAGE_DIGEST = MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException ignore) {
            try {
                MESSAGE_DIGEST = MessageDigest.getInstance(SHA_1);
            } catch (NoSuchAlgorithmException ignoreAgain) {
                MESSAGE_DIGEST = null;
            }
        }
        ENCODER = Base64.getEncoder();
    }

    public static String generateId(byte[] byteArray) {

        if (MESSAGE_DIGEST == null) {
            return null;
        }

        if (byteArray == null) {

            return generateId(new byte[16]);
        }

        // Shorter input is zero-padded to 16 bytes and longer input is cut at 16, so a 5-byte
        // array hashes like the same 5 bytes followed by 11 zeros.
        byte[] objIdBytes = Arrays.copyOfRange(byteArray, 0, 16);

        // MessageDigest is not thread-safe, so the shared instance is locked while it hashes.
        synchronized (MESSAGE_DIGEST) {
            objIdBytes = MESSAGE_DIGEST.digest(objIdBytes);
        }

        return ENCODER.encodeToString(objIdBytes);
    }

    public static String generateId(String str) {

        if (StringUtil.nil(str)) {

            return generateId(new byte[16]);

        } else {
            return generateId(str.getBytes(StandardCharsets.UTF_8));
        }
    }

}
