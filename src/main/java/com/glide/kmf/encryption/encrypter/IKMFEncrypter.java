package com.glide.kmf.encryption.encrypter;

import com.glide.kmf.commons.transformer.IKMFTransformer;

/**
 * Interface for encryption of {@link KMFMetadata} and content  
 */
public interface IKMFEncrypter extends IKMFTransformer {

}
