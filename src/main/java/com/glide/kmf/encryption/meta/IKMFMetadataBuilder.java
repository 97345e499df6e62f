package com.glide.kmf.encryption.meta;

import com.glide.kmf.commons.meta.KMFMetadata;

/**
 * Interface definition for classes that can build {@link KMFMetadata} instances for encrypted content 
 */
public interface IKMFMetadataBuilder {
  /** 
   * Builds {@link KMFMetadata} for content that has as-yet not been encrypted. 
   * 
   * <p>The metadata will describe the metadata of the to be written encrypted content
   * @param bufferedBytes An array of bytes we've buffered up that we will use to populate/build/derive metadata
   * @param offset The offset in <code>bufferedBytes</code> of where the metadata-relevant bytes start
   * @param length The numbers of bytes in <code>bufferedBytes</code> that are metadata-relevant
   * @return An appropriate {@link KMFMetadata} instance 
   */
  public KMFMetadata build(byte[] bufferedBytes, int offset, int length);

  /**
   * An upper bound of the number of bytes that this metadata builder requires in order to construct a {@link #build}
   * @return the number of bytes required to construct a {@link #build}
   */
  public default int bufferMax() {
    return 0;
  }

}
