package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

/**
 * Chains two transformers: the output of the first is the input of the second, and the output of
 * the second goes to the consumer.
 */
public class KMFChainedTransformer implements IKMFTransformer {

    /** Runs first; its output is fed to {@link #fSecond}. */
    private final IKMFTransformer fFirst;

    /** Receives the output of {@link #fFirst}. */
    private final IKMFTransformer fSecond;

    /**
     * Constructor.
     * @param first
     *            - the transformer that receives the input
     * @param second
     *            - the transformer that receives the output of {@code first}
     */
    public KMFChainedTransformer(
            final IKMFTransformer first,
            final IKMFTransformer second) {
        fFirst = first;
        fSecond = second;
    }

    @Override
    public void start(
            final KMFByteArrayConsumer consumer) {
        // The second transformer must be ready before the first one can emit into it.
        fSecond.start(consumer);
        fFirst.start(link(consumer));
    }

    @Override
    public void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        fFirst.content(buffer, bufStart, bufLen, link(consumer));
    }

    @Override
    public void finish(
            final KMFByteArrayConsumer consumer) {
        // The last output of the first transformer reaches the second before the second finishes.
        fFirst.finish(link(consumer));
        fSecond.finish(consumer);
    }

    @Override
    public void transform(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        start(consumer);
        content(buffer, bufStart, bufLen, consumer);
        finish(consumer);
    }

    @Override
    public void destroy() {
        fFirst.destroy();
        fSecond.destroy();
    }

    /**
     * @return a consumer that passes the bytes it receives to the second transformer
     */
    private KMFByteArrayConsumer link(
            final KMFByteArrayConsumer consumer) {
        return (arr, off, len) -> fSecond.content(arr, off, len, consumer);
    }
}
