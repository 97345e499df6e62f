package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.meta.KMFMetadata;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.meta.serializer.KMFMetadataSerializer;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.encryption.meta.IKMFMetadataBuilder;
import com.glide.util.StringUtil;

import java.util.Objects;

/**
 * An abstract implementation of {@link IKMFTransformer} that transformers KMF content to encrypted KMF content
 */
public abstract class AKMFEncryptingTransformer implements IKMFTransformer {

  // Constants
  /** The start tag bytes taken from the {@link KMFTagMap} */
  byte[] fStartTagBytes;
  /** The end tag bytes taken from the {@link KMFTagMap} */
  private byte[] fEndTagBytes;

  /** The {@link KMFTagMap} that specifies that payload markers */
  private final KMFTagMap fKmfTagMap;
  /** The {@link IKMFMetadataBuilder} that produces {@link KMFMetadata} for each of our encoded payloads */
  private final IKMFMetadataBuilder fMetadataBuilder;

  /** The inner transformer that encrypts the content */
  protected final IKMFTransformer fTransformer;
  /** With our {@link #fMetadataBuilder}, we produce {@link KMFMetadata} based on the visible contents of the buffer */
  final int fBufferMax;
  /** Have we printed a {@link KMFMetadata} value yet? */
  private boolean fWroteMetadata;
  /** We collect bytes into this accumulator until it stores the buffer maximum for its {@link #fMetadataBuilder} */
  protected KMFBufferBuilder fAccumulator;

  /**
   * Constructor for {@link AKMFEncryptingTransformer}
   * @param metadataBuilder The {@link IKMFMetadataBuilder} that produces {@link KMFMetadata} for each of our encrypted 
   * payloads 
   * @param transformer The inner transformer that encrypts the content
   * @param kmfTagMap The {@link KMFTagMap} that supplies the start and end tags
   */
  AKMFEncryptingTransformer(IKMFMetadataBuilder metadataBuilder, IKMFTransformer transformer,
                                   KMFTagMap kmfTagMap) {
    fMetadataBuilder = Objects.requireNonNull(metadataBuilder, "Metadata builder provided to KmfEncrypter cannot be null");
    fTransformer = Objects.requireNonNull(transformer, "Transformer provided to KmfEncrypter cannot be null");
    fStartTagBytes = kmfTagMap.getStartTag();
    fEndTagBytes = kmfTagMap.getEndTag();
    fKmfTagMap = kmfTagMap;
    fBufferMax = fMetadataBuilder.bufferMax();
  }

  AKMFEncryptingTransformer(IKMFTransformer transformer) {
    fMetadataBuilder = null;
    fTransformer = Objects.requireNonNull(transformer, "Transformer provided to KmfEncrypter cannot be null");
    fKmfTagMap = null;
    fBufferMax = 0;
  }

  /**
   * Consumes input that is destined for encryption. As in, ostensibly literal content *not* metadata, and *not* any
   * bytes of an already encrypted payload
   *
   * @param input The array of bytes of which to consume a sub-array destined for encryption
   * @param offset The offset into <code>input</code> of the first of the bytes destined for encryption
   * @param length The length of the sub-array in <code>input</code>, starting at <code>offset</code> that is destined for encryption
   * @param output Consumes the bytes after they have been encrypted
   */
  void writeContent(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
    if (!fWroteMetadata) {
      if (fAccumulator == null && length >= fBufferMax) {
        writeMetadata(input, offset, fBufferMax, output);

      } else {
        // Ensure we have an accumulator
        if (fAccumulator == null) {
          fAccumulator = new KMFBufferBuilder(fBufferMax);
        }
        // Write what we can
        if (input != null && length > 0) {
          final int bufLen = Math.min(fBufferMax - fAccumulator.size(), length);
          fAccumulator.write(input, offset, bufLen);
          offset += bufLen;
          length -= bufLen;
        }

        // Do we now have enough content to write?
        if(fAccumulator.size() != fBufferMax) {
          // Not yet
          return;
        } else {
          // Build and write content
          fAccumulator.build((arr, off, len) -> {
            writeMetadata(arr, off, len, output);
            fTransformer.content(arr, off, len, output);
          });
          fAccumulator = null;
        }
      }
    }
    fTransformer.content(input, offset, length, output);
  }

  void writeMetadata(byte[] bufferedBytes, int offset, int length, KMFByteArrayConsumer output) {
    KMFMetadata metadata = fMetadataBuilder.build(bufferedBytes, offset, length);
    byte[] metadataBytes = StringUtil.toBytes(new KMFMetadataSerializer(fKmfTagMap).serialize(metadata));
    output.accept(metadataBytes, 0, metadataBytes.length);
    fWroteMetadata = true;
    fTransformer.start(output);
  }

  /** {@inheritDoc} */
  @Override
  public void finish(KMFByteArrayConsumer output) {
    // Do we yet to write payload metadata?
    if(!fWroteMetadata) {
      // Build and write content
      fAccumulator.build((arr, off, len) -> {
        writeMetadata(arr, off, len, output);
        fTransformer.content(arr, off, len, output);
      });
    }

    // Finish the inner transformer
    fTransformer.finish(output);

    // Close the tag
    final byte[] endTag = fEndTagBytes;
    output.accept(endTag, 0, endTag.length);
  }

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    fTransformer.destroy();
    if (fAccumulator != null) {
      fAccumulator.clear();
    }
  }
}
