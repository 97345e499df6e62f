/*
 * Plugs the current-format IV initializer, KMFIvInitializingTransformer, into the inherited
 * decryption-factory logic, and the static block points the inherited CLASS_LOG at this class when
 * it loads.
 */
package com.glide.kmf.decryption.transformer;

import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.transformer.IKMFTransformer;

import javax.crypto.Cipher;

import org.slf4j.LoggerFactory;

public class KMFDecryptionTransformerFactory extends AKMFDecryptionTransformerFactory {
    
    static {
        CLASS_LOG = LoggerFactory.getLogger(KMFDecryptionTransformerFactory.class);
    }
    @Override
    IKMFTransformer getIvInitializer(Cipher cipher, KMFKeyWrapper keyWrapper) {
        return new KMFIvInitializingTransformer(cipher, keyWrapper);
    }

}
