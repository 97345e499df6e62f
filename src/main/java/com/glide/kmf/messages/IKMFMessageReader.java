/*
 * Contract for reading a message string into a KMFMessage and checking its signature with the
 * crypto module set as public key owner.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.KMFMessageReadErrorException;

public interface IKMFMessageReader
{
    IKMFMessageReader setPublicKeyOwner(final IKMFInstanceCryptoModule cryptoModule);

    KMFMessage read(final String messageStr) throws KMFMessageReadErrorException;
    
    boolean verify(final KMFMessage messageObj) throws KMFMessageReadErrorException;
}
