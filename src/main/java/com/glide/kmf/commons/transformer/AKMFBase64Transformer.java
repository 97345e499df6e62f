package com.glide.kmf.commons.transformer;

import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base64 transformer for KMF apis. This implementation utilizes an input buffer during transformation to collect
 * chunks of {@code chunkSize} bytes. Once a chunk (or several aligned chunks) is obtained, it will be passed via
 * {@link #transformChunk(byte[] buffer, int offset, int length, KMFByteArrayConsumer output)} to be transformed.
 * When the {@link #finish(KMFByteArrayConsumer output)} method is invoked
 * after the final chunk has been passed to the
 * {@link #transformChunk(byte[] buffer, int offset, int length, KMFByteArrayConsumer output)} method, all remaining
 * buffered bytes (if any) will be passed to
 * {@link #transformRemaining(byte[] buffer, int offset, int length, KMFByteArrayConsumer output)} where the final
 * block and any necessary padding can be produced.
 */
public abstract class AKMFBase64Transformer implements IKMFTransformer {

    private static final Logger CLASS_LOG = LoggerFactory.getLogger(AKMFBase64Transformer.class);

    /** Byte chunk size for each transformation. */
    private final int fChunkSize;

    /** Buffers up to {@code fChunkSize} bytes between calls to {@link #content(byte[], int, int, KMFByteArrayConsumer)}. */
    private final KMFBufferBuilder fBuffer;


    /**
     * Constructor.
     * @param chunkSize number of bytes to transform at a time.
     */
    public AKMFBase64Transformer(
            final int chunkSize) {
        // chunkSize must be positive, because content() computes length % fChunkSize.
        fChunkSize = chunkSize;
        // Between calls to content(), the buffer always holds fewer than fChunkSize bytes, because
        // a full buffer is flushed immediately.
        fBuffer = new KMFBufferBuilder(chunkSize);
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=constructor, chunkSize={}", getClass().getSimpleName(), chunkSize);
    }

    @Override
    public void content(
            final byte[] input,
            int offset,
            int length,
            final KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(input), offset, length, KMFIdentifierUtil.generateId(output.toString()));

        if (length == 0) {
            // The transformer does not do anything if there is no data
            return;
        }

        // Is there buffered data? If so fill (or attempt to fill) the chunk
        if (fBuffer.size() != 0) {
            // There's buffered data, shift the needed amount of the specified input into the buffer to fill it
            final int copyLen = Math.min(fChunkSize - fBuffer.size(), length);
            // Example with chunkSize 3, 2 bytes buffered and 5 input bytes: copyLen is min(1, 5) =
            // 1, the full buffer goes out as one chunk, and 4 bytes remain.
            fBuffer.write(input, offset, copyLen);
            offset += copyLen;
            length -= copyLen;

            // If we now have a full chunk, send it to be transformed
            if (fBuffer.size() == fChunkSize) {
                fBuffer.build((arr, off, len) -> { transformChunk(arr, off, len, output); });
                // Clearing after build keeps the flushed chunk from being sent again or prefixed
                // to later input.
                fBuffer.clear();
            } else {
                // The input was fully buffered without completing a chunk, nothing more to do
                return;
            }
        }

        // At this point, either there was no data in the buffer or we've sent the buffer through the transformer.
        // How much of the remaining data fits into aligned chunks?
        final int chunkLen = length - (length % fChunkSize);
        // chunkLen is a multiple of fChunkSize, so transformChunk must accept any multiple, not
        // just one chunk. In the example, 4 - 4 % 3 = 3 bytes go out directly.
        if (chunkLen != 0) {
            // There are one or more full, aligned chunks in the input directly, send them to be transformed
            // Remaining data will be buffered below
            transformChunk(input, offset, chunkLen, output);
            offset += chunkLen;
            length -= chunkLen;
        }

        // At most fChunkSize - 1 bytes are left here; in the example, 1 byte is buffered for the
        // next call or for finish().
        if (length != 0) {
            // Not all of the available data was transformed, put whatever is left into the buffer
            // The input has less than {@code fChunkSize} bytes past the alignment point
            fBuffer.write(input, offset, length);
            if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=content, operation=write, input={}, offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(input), offset, length);
        }
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=content, operation=end", getClass().getSimpleName());
    }

    @Override
    public void finish(
            final KMFByteArrayConsumer output) {
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=finish, operation=begin, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(output.toString()));

        // Any remaining data in the buffer is transformed without regard for the chunk-size constraints.
        if (fBuffer.size() != 0) {
            // transformRemaining is called only with 1 to fChunkSize - 1 bytes. When the total
            // input is an exact multiple of the chunk size, it is never called.
            fBuffer.build((arr, off, len) -> {
                if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=finish, operation=build, arr={}, offset={}, length={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(arr), off, len);
                transformRemaining(arr, off, len, output);
            });
        }
        if (CLASS_LOG.isDebugEnabled()) CLASS_LOG.debug("class={}, method=finish, operation=end, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(output.toString()));
    }


    /**
     * Perform any necessary encoding/decoding on the data contained in {@code buffer}, passing the results to
     * {@code output}. Each chunk passed to this implementation is self-contained for the purpose of
     * transformation; this is not a stream in this case.
     * @param buffer
     *            the source of the aligned data to transform
     * @param offset
     *            start offset within buffer where data begins
     * @param length
     *            number of bytes in the buffer to encode or decode
     * @param output
     *            the consumer receiving any data produced by the chunk transformer
     */
    protected abstract void transformChunk(
            byte[] buffer,
            int offset,
            int length,
            final KMFByteArrayConsumer output);

    /**
     * Perform any necessary encoding/decoding on the data contained in {@code buffer}, passing the results to
     * {@code output}. The contents of this buffer are the sum total of any remaining data that was not able to
     * be transformed during stream transformation due to chunk size alignment.
     * @param buffer
     *            the source of the data to transform
     * @param offset
     *            start offset within the buffer where data begins
     * @param length
     *            number of bytes in the buffer to encode or decode
     * @param output
     *            the consumer receiving the data
     */
    protected abstract void transformRemaining(
            byte[] buffer,
            int offset,
            int length,
            final KMFByteArrayConsumer output);
}
