package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.encryption.meta.IKMFMetadataBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link IKMFTransformer} that transformers KMF content to encrypted KMF content under a symmetric
 * encryption key.
 */
public class KMFEncryptingTransformer extends AKMFEncryptingTransformer implements IKMFTransformer {

  // - M E M B E R - D A T A ----------------------------------------------------------------------------------------

  /** The Log */
  private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFEncryptingTransformer.class);

  public KMFEncryptingTransformer(IKMFMetadataBuilder metadataBuilder, IKMFTransformer transformer,
                                  KMFTagMap kmfTagMap) {
    super(metadataBuilder, transformer, kmfTagMap);

    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=constructor, metadataBuilder={}, transformer={}", getClass().getSimpleName(),
          metadataBuilder, transformer);
    }
  }

  /** Writes the tag that indicates the start of an encrypted payload */
  @Override
  public void start(KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=start, operation=begin, output={}", getClass().getSimpleName(),
          KMFIdentifierUtil.generateId(output.toString()));
    }

    // Write the start tag
    final byte[] startTag = fStartTagBytes;
    output.accept(startTag, 0, startTag.length);
  }

  /** {@inheritDoc} */
  @Override
  public void content(byte[] input, int offset, int length, KMFByteArrayConsumer output) {
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=content, operation=begin, input={}, offset={}, length={}, output={}",
          getClass().getSimpleName(), KMFIdentifierUtil.generateId(input), offset, length,
          KMFIdentifierUtil.generateId(output.toString()));
    }
    super.writeContent(input, offset, length, output);
  }
}
