/*
 * Builds KMFDecrypter instances; both methods take the same key source and tag map and differ only
 * in the transformer factory, which decides how each block's cipher is set up.
 */
package com.glide.kmf.decryption.decrypter;

import com.glide.kmf.commons.IKMFKeySource;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.decryption.transformer.KMFDecryptionTransformerFactory;
import com.glide.kmf.decryption.transformer.KMFOldFormatDecryptionTransformerFactory;

public class KMFDecrypterFactory
{

    public static IKMFDecrypter getSymmetricDecrypter( IKMFKeySource aKeySource, KMFTagMap aKmfTagMap )
    {
        return new KMFDecrypter( aKmfTagMap, aKeySource, new KMFDecryptionTransformerFactory() );
    }

    public static IKMFDecrypter getOldFormatSymmetricDecrypter( IKMFKeySource aKeySource, KMFTagMap aKmfTagMap )
    {
        return new KMFDecrypter( aKmfTagMap, aKeySource, new KMFOldFormatDecryptionTransformerFactory() );
    }

}
