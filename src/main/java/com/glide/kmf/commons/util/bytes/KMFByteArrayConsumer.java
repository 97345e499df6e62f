package com.glide.kmf.commons.util.bytes;

/**
 * A KMFByteArrayConsumer is a method with signature {@code (byte[] value, int offset, int length) -> void}.
 */

@FunctionalInterface
public interface KMFByteArrayConsumer {

    void accept(byte[] bytes, int offset, int length);
}
