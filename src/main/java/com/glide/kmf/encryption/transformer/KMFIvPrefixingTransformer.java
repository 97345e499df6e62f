package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transformer that writes the URL-safe Base-64 encoded Initialization Vector bytes on start
 */
class KMFIvPrefixingTransformer implements IKMFTransformer {

  /** The Log */
  private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFIvPrefixingTransformer.class);

  /** The initialization vector we write on start */
  private final byte[] fIv;

  /**
   * Construct a new {@link KMFIvPrefixingTransformer}
   * @param iv The iv that we will print out in {@link #start(KMFByteArrayConsumer)}
   * @throws NullPointerException if <code>iv == null</code>
   */
  KMFIvPrefixingTransformer(byte[] iv) {
    fIv = Objects.requireNonNull(iv, "iv");

    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=constructor, iv={}", getClass().getSimpleName(),
                       KMFIdentifierUtil.generateId(fIv));
    }
  }

  /**
   *  Write the {@link #fIv} URL-safe Base-64 encoded to <code>output</code>
   */
  @Override
  public void start(KMFByteArrayConsumer output) {
    final byte[] encoded = Base64.getUrlEncoder().encode(fIv);
    if (CLASS_LOG.isDebugEnabled()) {
      CLASS_LOG.debug("class={}, method=start, operation=accept, encoded={}, output={}", getClass().getSimpleName(),
                       KMFIdentifierUtil.generateId(encoded), KMFIdentifierUtil.generateId(output.toString()));
    }
    output.accept(encoded, 0, encoded.length);
  }

  /**
   * Overwrites the IV bytes
   */
  @Override
  public void destroy() {
    Arrays.fill(fIv, (byte) 0x80);
  }
}
