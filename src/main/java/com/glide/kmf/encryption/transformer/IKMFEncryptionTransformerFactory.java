/*
 * Contract for producing the transformer that encrypts content under a key, where base64Encoded
 * decides whether the output becomes base-64 text.
 */
package com.glide.kmf.encryption.transformer;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;

/**
 * Builder for building an encrypting {@link IKMFTransformer}
 *
 */
public interface IKMFEncryptionTransformerFactory {
    IKMFTransformer build(KMFKeyWrapper secretKey, boolean base64Encoded) throws CryptoOperationException;
}
