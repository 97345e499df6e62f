/*
 * Old-format variant of the decryption factory: it differs only in handing out
 * KMFOldFormatIvInitializingTransformer, which always reads a fixed-size IV prefix, and in logging
 * under its own name.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;

import javax.crypto.Cipher;

import org.slf4j.LoggerFactory;

public class KMFOldFormatDecryptionTransformerFactory extends AKMFDecryptionTransformerFactory {

    
    static {
        CLASS_LOG = LoggerFactory.getLogger(KMFOldFormatDecryptionTransformerFactory.class);
    }

    @Override
    IKMFTransformer getIvInitializer(Cipher cipher, KMFKeyWrapper keyWrapper) {
        return new KMFOldFormatIvInitializingTransformer(cipher, keyWrapper);
    }
}
