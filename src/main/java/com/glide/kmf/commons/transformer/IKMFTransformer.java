package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

/**
 * Transformer interface for data contained in a stream. This takes input from the source {@code buffer} and
 * delivers any applicable transformations to {@code output} in its original byte format. The stream events type 'start',
 * 'content', or 'finish' define where in the data sequence the event parameters exist.
 */
public interface IKMFTransformer {


    /**
     * May provide transformation data before the first chunk of data is received during streaming.
     * @param consumer
     *            - the consumer that will receive the transformed bytes
     */
    default void start(
            final KMFByteArrayConsumer consumer) {
        // Perform no action on start, default operation.
    }

    /**
     * Receives a chunk of the entire data sequence passed to this transformer.
     * @param buffer
     *            - the source of the data to transform
     * @param bufStart
     *            - start offset within the buffer where data begins
     * @param bufLen
     *            - number of bytes past {@code bufStart} that will be transformed
     * @param consumer
     *            - the consumer that will receive the transformed bytes
     */
    default void content(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        // Perform no action on content, default operation.
    }

    /**
     * Release and cleanup resources used by the transformer.
     */
    void destroy();

    /**
     * Marks the end of the data sequence.
     * @param consumer
     *            - the consumer for any post-transformation that will result from the completeness of the full data.
     */
    default void finish(
            final KMFByteArrayConsumer consumer) {
        // Perform no action on end, default operation.
    }

    /**
     * Creates a chained transformer from this transformer and another.
     * @param second
     *            - the transformer to receive this instance's output
     * @return The new, chained transformer
     */
    default IKMFTransformer then(
            final IKMFTransformer second) {
        // Argument order matters: this instance runs first, and second receives its output. Only
        // destroy() has no default, so a transformer that overrides nothing else passes no data
        // through.
        return new KMFChainedTransformer(this, second);
    }

    /**
     * Creates a wrapped transformer from this transformer and another.
     * @param wrapped
     *            - the transformer to combine with this instance
     * @return The new, wrapped transformer
     */
    default IKMFTransformer wrap(
            final IKMFTransformer wrapped) {
        // This instance is passed as the outer argument and wrapped as the inner one; swapping
        // them changes which one the new transformer holds in each position.
        return new KMFWrappedTransformer(this, wrapped);
    }

    /**
     * Transform the contents of the provided data. Implementations may pass the transformation results to the
     * {@code consumer}.
     * @param buffer
     *            - the source of the data to transform
     * @param bufStart
     *            - start offset within the buffer where data begins
     * @param bufLen
     *            - number of bytes past {@code bufStart} that will be transformed
     * @param consumer
     *            - the consumer that will receive the transformed bytes
     */
    default void transform(
            final byte[] buffer,
            final int bufStart,
            final int bufLen,
            final KMFByteArrayConsumer consumer) {
        // Perform no action by default.
    }


    /**
     * Represents a transformation exception raised by an {@code IKMFTransformer}.
     */
    public static class KMFTransformationException extends RuntimeException {

        /**
         * Constructs a KMFTransformationException with the provided message.
         * @param msg
         *            - the exception message
         */
        public KMFTransformationException(
                final String msg) {
            // The exception is unchecked, so content, finish and transform can throw it without
            // declaring it.
            super(msg);
        }
    }
}
