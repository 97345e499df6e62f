package com.glide.kmf.encryption.meta;

import com.glide.kmf.commons.meta.KMFMetadata;

/**
 * An <code>IKMFMetadataBuilder</code> that extracts little or no metadata
 * (instead constructed using values injected into its constructor)
 */
public class KMFMetadataBuilder implements IKMFMetadataBuilder {
  private final String fKeySysId;
  private final boolean fIsBase64Encoded;

  /**
   * Construct a new {@link KMFMetadataBuilder}
   * @param keySysId The <code>sys_id</code> for the key being built for
   * @param isBase64Encoded Whether the encrypted content is base-64 encoded
   */
  public KMFMetadataBuilder(String keySysId, boolean isBase64Encoded) {
    fKeySysId = keySysId;
    fIsBase64Encoded = isBase64Encoded;
  }

  /** {@inheritDoc} */
  @Override
  public KMFMetadata build(byte[] bufferedBytes, int offset, int length) {
    return new KMFMetadata(fKeySysId, fIsBase64Encoded);
  }
}
