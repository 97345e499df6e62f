package com.glide.kmf.commons.util.bytes;

/**
 * A KMFByteArrayTransformer is a method with signature {@code (byte[] value, int offset, int length) -> <R>}.
 */
@FunctionalInterface
public interface KMFByteArrayTransformer<R> {

    R transform(byte[] value, int offset, int length);
}
