/*
 * Derives an initialization vector from a key rather than from randomness: the encoded key bytes
 * are hashed with SHA-256 and the first baseLength bytes of the digest are returned, so one key
 * gives one vector.
 */
package com.glide.kmf.commons.util;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.script.fencing.Digest;
import com.glide.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Helper class to generate an initialization vector that looks random, but is derived from the key
 */

public class InitializationVector {

    public static byte[] getStaticInitailizationVector (KMFKeyWrapper secretKey, int baseLength) {

        final byte[] key = secretKey.getKey().getEncoded();
        final InputStream stream = new ByteArrayInputStream(key);

        try {
            Digest digest = new Digest();
            final byte[] staticSha = digest.digest(stream, Digest.HashingAlgorithm.SHA256);
            // With the 32-byte SHA-256 digest, a baseLength of 16 keeps its first half, and a
            // baseLength above 32 is padded with zero bytes.
            return Arrays.copyOfRange(staticSha, 0, baseLength);
        } catch (Digest.DigestHashException e) {
            String errorMsg = String.format("Failed to generate digest for key with sys_id: %s using hashing algorithm: %s",
                    secretKey.getKMFKeyMetadata().getKeyId(), Digest.HashingAlgorithm.SHA256.toString());

            Log.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
    }
}
