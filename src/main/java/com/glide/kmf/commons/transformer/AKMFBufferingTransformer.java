package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility implementation that performs transformation operations on an entire data sequence.
 *
 * @param <T>
 *            The type of input and output data being transformed
 */
public abstract class AKMFBufferingTransformer<T> implements IKMFTransformer {

    private static final Logger CLASS_LOG = LoggerFactory.getLogger(AKMFBufferingTransformer.class);

    /** The buffer size reported for the default constructor. */
    private static final int DEFAULT_BUFFER_SIZE = 128;

    /** The internal buffer for the instance. */
    private final KMFBufferBuilder fBuffer;


    /**
     * Constructs a transformer with a default buffer size.
     */
    public AKMFBufferingTransformer() {
        // No size is passed to KMFBufferBuilder here; DEFAULT_BUFFER_SIZE appears only in the
        // debug log.
        fBuffer = new KMFBufferBuilder();
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=constructor, bufferSize={}", getClass().getSimpleName(), DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructs a transformer with the specified buffer size.
     * @param size
     *            the startup buffer size
     */
    public AKMFBufferingTransformer(
            final int size) {
        // size is only the starting capacity; content() still appends every write to this buffer.
        fBuffer = new KMFBufferBuilder(size);
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=constructor, bufferSize={}", getClass().getSimpleName(), size);
    }

    @Override
    public void content(
            final byte[] input,
            final int offset,
            final int length,
            final KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=content, operation=begin, input={} offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(input), offset, length, KMFIdentifierUtil.generateId(output.toString()));
        // content() never writes to output; the whole sequence is held until finish() transforms
        // it in one pass.
        if (length == 0) {
            // The transformer has nothing to perform on no data
            return;
        }

        // Write the request content into the local buffer. Do not transform anything.
        fBuffer.write(input, offset, length);
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=content, operation=write, offset={}, length={}, fBuffer={}", getClass().getSimpleName(), offset, length, KMFIdentifierUtil.generateId(fBuffer.toString()));
    }

    /**
     * finish() is the only place buffered data reaches the consumer, so it must be called for any
     * output to appear.
     */
    @Override
    public void finish(
            final KMFByteArrayConsumer output) {
        // Transform the current buffer to the provided consumer
        fBuffer.build((arr, off, len) -> {if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=finish, operation=build, offset={}, length={}, arr={}", getClass().getSimpleName(), off, len, KMFIdentifierUtil.generateId(arr)); transform(arr, off, len, output);});
    }

    /**
     * This overload can also be called directly with a complete payload, bypassing the buffer. Its
     * steps are deserialize, then transform(T), then serialize.
     */
    @Override
    public void transform(
            final byte[] content,
            final int offset,
            final int length,
            final KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=transform, operation=begin, content={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(content), offset, length, KMFIdentifierUtil.generateId(output.toString()));
        // Transform the provided content
        final T input = deserialize(content, offset, length);
        final T transformed = transform(input);
        // serialize must return a non-null array, because out.length is read below.
        final byte[] out = serialize(transformed);

        // Accept the array from the transformer
        output.accept(out, 0, out.length);
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=transform, operation=accept, out={} offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(out), 0, out.length);
    }


    /**
     * Transforms a completed buffer of data of type T.
     * @param content
     *            the source buffer content
     * @return the transformed content (may be the instance parameter)
     */
    protected abstract T transform(
            final T content);

    /**
     * Deserializes a byte array content to type T.
     * @param content
     *            the source bytes
     * @param offset
     *            the start offset
     * @param length
     *            the length of content components
     * @return the deserialized content
     */
    protected abstract T deserialize(
            byte[] content,
            int offset,
            int length);

    /**
     * Serializes type T to a destination byte array.
     * @param value
     *            the value to serialize
     * @return the serialized byte array
     */
    protected abstract byte[] serialize(
            T value);
}
