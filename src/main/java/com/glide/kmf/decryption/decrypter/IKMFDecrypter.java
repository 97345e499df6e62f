package com.glide.kmf.decryption.decrypter;

import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;

/**
 * Core decrypt interface that feeds content through a decrypter
 *
 *
 */
public interface IKMFDecrypter
{
    /**
     * Decrypts the given segment of content, writing the result to the output
     */
    void decrypt( byte[] content, int offset, int length, KMFByteArrayConsumer output );

    /**
     * Destroy this decrypter and any transform in progress
     */
    void destroy();

    class KMFDecrypterException extends RuntimeException
    {
        KMFDecrypterException( String aMessage )
        {
            super( aMessage );
        }
    }

}
