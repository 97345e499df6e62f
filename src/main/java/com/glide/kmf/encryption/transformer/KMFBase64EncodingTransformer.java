package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.transformer.AKMFBase64Transformer;
import com.glide.kmf.commons.util.bytes.KMFBufferUtil;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes incoming byte-block content as Base-64 text, writing it to the output consumer
 */
public class KMFBase64EncodingTransformer extends AKMFBase64Transformer {

  // - M E M B E R - D A T A --------------------------------------------------------------------------------------

  /** Logger */
  private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFBase64EncodingTransformer.class);

  /** The instance of the {@link Base64.Encoder} we use to do our encoding work */
  private final Base64.Encoder fEncoder;

  // - C O N S T R U C T O R S ------------------------------------------------------------------------------------

  /**
   * Construct a new {@link KMFBase64EncodingTransformer}
   * @param encoder The {@link Base64.Encoder} that we use to perform our encoding
   */
  public KMFBase64EncodingTransformer(Base64.Encoder encoder) {
    super(3);
    fEncoder = Objects.requireNonNull(encoder, "Encoder cannot be null");

    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=constructor", getClass().getSimpleName());
    }
  }

  // - A B S T R A C T - B A S E 6 4 - T R A N S F O R M E R - I M P L E M E N T A T I O N ------------------------

  /**
   * Encode the input with the {@link #fEncoder} before writing it to <code>output</code>
   * @param chunk The bytes we'll base-64 encode
   * @param offset The offset in <code>chunk</code> of the bytes that we'll base-64 encode
   * @param length The length of the sub-array in <code>chunk</code>, starting at <code>offset</code>, to encode
   * @param output Consumes the encoding results
   */
  @Override
  protected void transformChunk(byte[] chunk, int offset, int length, KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=transformChunk, operation=begin, input={}, offset={}, length={}, output={}",
                      getClass().getSimpleName(), KMFIdentifierUtil.generateId(chunk), offset, length,
                       KMFIdentifierUtil.generateId(output.toString()));
    }

    final ByteBuffer buf = ByteBuffer.wrap(chunk, offset, length);
    final ByteBuffer encoded = fEncoder.encode(buf);
    KMFBufferUtil.asArray(encoded, output);
  }

  /**
   * Takes in the last set of bytes that we will encode and encodes them the same way as {@link #transformChunk}
   *
   * @param remaining The bytes that we'll write base-64-encoded
   * @param offset The offset in <code>remaining</code> of the bytes we'll write base-64-encoded
   * @param length The length of the sub-array in <code>remaining</code>, starting at <code>offset</code>, to encode
   * @param output Consumes the base-64-encoded result
   */
  @Override
  protected void transformRemaining(byte[] remaining, int offset, int length, KMFByteArrayConsumer output) {
    transformChunk(remaining, offset, length, output);
  }

  /**
   * Stub {@link AKMFBase64Transformer#destroy()} implementation
   */
  @Override
  public void destroy() {
    // nothing to do
  }
}
