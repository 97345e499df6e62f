package com.glide.kmf.encryption.encrypter;

import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.transformer.KMFChainedTransformer;
import com.glide.kmf.commons.transformer.KMFIdentityTransformer;

class KMFEncrypter extends KMFChainedTransformer implements IKMFEncrypter {
  /**
   * Construct a new KMFEncrypter
   * @param encryptionChain The transformer that encrypts the content
   */
  KMFEncrypter(IKMFTransformer encryptionChain) {
    super(new KMFIdentityTransformer(), encryptionChain);
  }
}
