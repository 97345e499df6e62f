package com.glide.kmf.commons.util.bytes;

import java.nio.ByteBuffer;

/**
 * Helpers for handing {@link ByteBuffer} content to byte array consumers.
 */
public class KMFBufferUtil {

    /**
     * Pass the remaining bytes of the buffer to the consumer, without copying when the buffer has
     * an accessible array.
     *
     * @param buffer the bytes to hand over (its position is not changed)
     * @param consumer receives (array, offset, length)
     */
    public static void asArray(ByteBuffer buffer, KMFByteArrayConsumer consumer) {

        if (buffer.hasArray()) {
            consumer.accept(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        } else {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            consumer.accept(bytes, 0, bytes.length);
        }
    }
}
