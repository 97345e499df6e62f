/*
 * Hands each nonempty content range to the consumer unchanged, passing the same array without
 * copying. transform is the same as a single content call.
 */
package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

/**
 * Passes its input through unchanged.
 */
public class KMFIdentityTransformer implements IKMFTransformer {

    @Override
    public void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        // An empty range never reaches the consumer, so consumers see no zero-length calls from
        // it.
        if (bufLen != 0) {
            consumer.accept(buffer, bufStart, bufLen);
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
        // Nothing to release
    }
}
