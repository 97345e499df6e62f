package com.glide.kmf.commons.util.bytes;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>
 * A builder for creating a consecutive series of bytes.
 * </p>
 *
 * <p>
 * A {@code ByteBuffer} representing the current sequence of bytes can be retrieved using {@link #build() build()}.
 * Additional bytes can be appended to the builder at any time.
 * </p>
 *
 * <p>
 * {@code KMFBufferBuilders} can be reused by calling {@link #clear() clear()}.
 * </p>
 *
 * <p>
 * This class is not thread safe.
 * </p>
 */

public class KMFBufferBuilder extends OutputStream {

    private final SharingByteArrayOutputStream fOutput;

    public KMFBufferBuilder() {

        this(128);
    }

    public KMFBufferBuilder(int initialCapacity) {

        fOutput = new SharingByteArrayOutputStream(initialCapacity);
    }

    @Override
    public void write(int b) {

        fOutput.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {

        if (bytes == null || length == 0) {
            return;
        }

        fOutput.write(bytes, offset, length);
    }

    @Override
    public void write(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return;
        }

        fOutput.write(bytes, 0, bytes.length);
    }

    public void write(ByteBuffer byteBuffer) {

        if (byteBuffer == null) {
            return;
        }

        if (byteBuffer.hasArray()) {

            write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());

            byteBuffer.position(byteBuffer.limit());
        } else {

            while (byteBuffer.hasRemaining()) {
                write(byteBuffer.get());
            }
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }

    /**
     * Return the number of bytes in this builder.
     *
     * @return the number of bytes
     */

    public int size() {

        return fOutput.size();
    }

    /**
     * Return a {@code ByteBuffer} wrapping the bytes of this builder.
     *
     * @return byte buffer backed by the builder's internal buffer (changes to the builder may affect it)
     */

    public ByteBuffer build() {

        return ByteBuffer.wrap(fOutput.buf(), 0, size());
    }

    /**
     * Return bytes in this builder.
     * <p>
     * This is implemented to avoid calling {@code toByteArray()} a lot.
     *
     * @param consumer method with signature {@code (byte[] buffer, int offset, int length)},
     *                 provided with parts of the internal buffer to consume.
     */
    public void build(KMFByteArrayConsumer consumer) {

        consumer.accept(fOutput.buf(), 0, size());
    }

    /**
     * Return bytes in this builder.
     * <p>
     * This is implemented to avoid calling {@code toByteArray()} a lot.
     *
     * @param transformer method with signature {@code <R>(byte[] buffer, int offset, int length)},
     *                    provided with parts of the internal buffer to transform to an object of type {@code <R>}
     * @return the value returned by the transformer
     */
    public <R> R build(KMFByteArrayTransformer<R> transformer) {

        return transformer.transform(fOutput.buf(), 0, size());
    }

    /**
     * Return the bytes in this builder as a new array.
     * <p>
     * The array returned by this method may be the same array as the builder's internal buffer
     * if the builder buffer is full (i.e., size == capacity).  Thus, changes to the builder may also modify
     * the returned array.
     *
     * @return a byte array with a copy of this builder's content
     */
    public byte[] buildArray() {

        byte[] buf = fOutput.buf();

        if (buf.length == size()) {
            return buf;
        }

        return Arrays.copyOf(buf, size());
    }

    /**
     * Clear the buffer. The previous content will be lost and the size of this builder will be 0.
     * <p>
     * {@code clear} keeps the internal buffer - this is more efficient than creating a
     * new {@code KMFBufferBuilder}.
     */

    public void clear() {

        fOutput.reset();
    }

    private static class SharingByteArrayOutputStream extends ByteArrayOutputStream {

        SharingByteArrayOutputStream(int size) {
            super(size);
        }

        byte[] buf() {
            return buf;
        }
    }
}
