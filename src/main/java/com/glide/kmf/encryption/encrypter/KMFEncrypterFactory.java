/*
 * Builds an IKMFEncrypter for a symmetric key by wrapping an inner cipher chain from
 * KMFEncryptionTransformerFactory in an outer encrypting transformer. Both the metadata builder
 * and the inner chain get !isAttachment as their base-64 flag, so attachment output is left as raw
 * cipher bytes. The outer transformer is chosen by the key's algorithm first and then by skipNull.
 */
package com.glide.kmf.encryption.encrypter;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.KMFKeyAlgorithm;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.encryption.meta.KMFMetadataBuilder;
import com.glide.kmf.encryption.transformer.KMFEncryptingTransformer;
import com.glide.kmf.encryption.transformer.KMFEncryptionTransformerFactory;
import com.glide.kmf.encryption.transformer.SkipNullKMFEncryptingTransformer;
import com.glide.kmf.encryption.transformer.TripleDESKMFEncryptingTransformer;

public class KMFEncrypterFactory {
  public static IKMFEncrypter getSymmetricEncrypter(KMFKeyWrapper kmfKeyWrapper, KMFTagMap kmfTagMap)
      throws CryptoOperationException {
    // Treats the content as a non-attachment, so it is base-64 encoded, and skips empty content.
    return getSymmetricEncrypter(kmfKeyWrapper, kmfTagMap, false, true);
  }

  public static IKMFEncrypter getSymmetricEncrypter(KMFKeyWrapper kmfKeyWrapper, KMFTagMap kmfTagMap,
                                                    boolean isAttachment, boolean skipNull)
      throws CryptoOperationException {
    KMFMetadataBuilder kmfMetadataBuilder = new KMFMetadataBuilder(kmfKeyWrapper.getKMFKeyMetadata().getKeyId(),
        !isAttachment);
    IKMFTransformer encryptionTransformer = new KMFEncryptionTransformerFactory().build(kmfKeyWrapper ,
        !isAttachment);
    IKMFTransformer encryptingTransformer;
    // Triple DES keys take precedence over skipNull. Their transformer gets only the inner chain
    // and is not given the tag map or the metadata builder.
    if (kmfKeyWrapper.getKMFKeyMetadata().getAlg().equalsIgnoreCase(KMFKeyAlgorithm.TRIPLEDES.getAlgorithmName())) {
      encryptingTransformer = new TripleDESKMFEncryptingTransformer(encryptionTransformer);
    } else if (skipNull) {
      // Writes the start tag and metadata only once non-empty content arrives, so an empty input
      // produces no output at all.
      encryptingTransformer = new SkipNullKMFEncryptingTransformer(kmfMetadataBuilder, encryptionTransformer,
          kmfTagMap);
    } else {
      encryptingTransformer = new KMFEncryptingTransformer(kmfMetadataBuilder, encryptionTransformer, kmfTagMap);
    }
    // KMFEncrypter chains an identity transformer ahead of the chosen transformer.
    return new KMFEncrypter(encryptingTransformer);
  }
}
