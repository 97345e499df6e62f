package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.encryption.meta.IKMFMetadataBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IKMFTransformer} that transformers KMF plaintext to encrypted KMF content under a symmetric
 * encryption key only if the supplied KMF content is not null.
 */
public class SkipNullKMFEncryptingTransformer extends AKMFEncryptingTransformer implements IKMFTransformer {

  // - M E M B E R - D A T A --------------------------------------------------------------------------------------

  /** The Log */
  private static final Logger CLASS_LOG = LoggerFactory.getLogger(SkipNullKMFEncryptingTransformer.class);

  /** A static buffer that is passed to {@link #writeMetadata(byte[], int, int, KMFByteArrayConsumer)} when no buffer is
      used */
  private static final byte[] EMPTY_METADATA_BUFFER = new byte[0];

  /** Have we read content? */
  private boolean fSeenContent;

  /** Have we written the {@link #fStartTagBytes start tag}? */
  private boolean fWroteStartTag;

  /**
   * Construct a new <code>SkipNullKMFEncryptingTransformer</code>
   *
   * @param metadataBuilder The {@link IKMFMetadataBuilder} that produces metadata for each of our encrypted
   * payloads
   * @param transformer The inner transformer that encrypts the content
   * @param kmfTagMap The {@link KMFTagMap} that supplies the start and end tags
   */
  public SkipNullKMFEncryptingTransformer(IKMFMetadataBuilder metadataBuilder, IKMFTransformer transformer,
                                          KMFTagMap kmfTagMap) {
    super(metadataBuilder, transformer, kmfTagMap);

    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=constructor, metadataBuilder={}, transformer={}", getClass().getSimpleName(),
                      metadataBuilder, transformer);
    }
  }

  /**
   * Only logs; the start tag is written once content has been seen
   *
   * @param output Consumes the output of <code>transform(input, offset, length)</code>
   */
  @Override
  public void start(KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=start, operation=begin, output={}", getClass().getSimpleName(),
                      KMFIdentifierUtil.generateId(output.toString()));
    }
  }

  /**
   * Writes nothing until non-empty content has been seen; then writes the start tag once, the metadata and the content
   *
   * @param input The array of bytes of which to consume a sub-array destined for encryption
   * @param offset The offset into <code>input</code> of the first of the bytes destined for encryption
   * @param length The length of the sub-array in <code>input</code>, starting at <code>offset</code> that is destined
   * for encryption
   * @param output Consumes the bytes after they have been encrypted
   */
  @Override
  public void content(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}",
                      getClass().getSimpleName(), KMFIdentifierUtil.generateId(input), offset, length,
                      KMFIdentifierUtil.generateId(output.toString()));
    }

    // Have we seen any content yet?
    if (!fSeenContent && length > 0 && input.length >= offset + length) {
      fSeenContent = true;
    }

    if (fSeenContent) {
      // If we haven't yet written the start tag, do that
      if (!fWroteStartTag) {
        final byte[] startTag = fStartTagBytes;
        output.accept(startTag, 0, startTag.length);
        fWroteStartTag = true;

        // Do we accumulate zero bytes before we print a payload block?
        if (fBufferMax == 0) {
          // Special case -- immediately generate metadata, once, after the start tag
          writeMetadata(EMPTY_METADATA_BUFFER, 0, 0, output);
        }
      }

      // Write content
      writeContent(input, offset, length, output);
    }
  }

  /**
   * If we have seen no content, then this is a nop; otherwise it finishes as
   * {@link AKMFEncryptingTransformer#finish(KMFByteArrayConsumer)} does, then writes the end tag.
   *
   * @param output Consumes the bytes after they have been encrypted
   * @see AKMFEncryptingTransformer#finish(KMFByteArrayConsumer)
   */
  @Override
  public void finish(KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=start, operation=begin, output={}, fSeenContent={}", getClass().getSimpleName(),
                      KMFIdentifierUtil.generateId(output.toString()), fSeenContent);
    }
    if (fSeenContent) {
      super.finish(output);
    }
  }

  /** Stub implementation of {@link IKMFTransformer#destroy()}; does nothing */
  @Override
  public void destroy() {
    // Nothing to do
  }
}
