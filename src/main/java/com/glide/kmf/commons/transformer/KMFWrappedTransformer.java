package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

/**
 * Frames an inner transformer with an outer one: the outer transformer writes around the output of
 * the inner one (on start and finish), while all content goes to the inner transformer.
 */
public class KMFWrappedTransformer implements IKMFTransformer {

    /** Writes before and after the inner output. */
    private final IKMFTransformer fOuter;

    /** Transforms the content. */
    private final IKMFTransformer fInner;

    /**
     * Constructor.
     * @param outer
     *            - the framing transformer
     * @param inner
     *            - the transformer that receives the content
     */
    public KMFWrappedTransformer(
            final IKMFTransformer outer,
            final IKMFTransformer inner) {
        fOuter = outer;
        fInner = inner;
    }

    @Override
    public void start(
            final KMFByteArrayConsumer consumer) {
        fOuter.start(consumer);
        fInner.start(consumer);
    }

    @Override
    public void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        fInner.content(buffer, bufStart, bufLen, consumer);
    }

    @Override
    public void finish(
            final KMFByteArrayConsumer consumer) {
        fInner.finish(consumer);
        fOuter.finish(consumer);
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
        fInner.destroy();
        fOuter.destroy();
    }
}
