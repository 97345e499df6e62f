/*
 * Contract for signing a KMFMessage with a crypto module set as private key owner, then writing it
 * as a string, with chainable setters.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.KMFMessageWriteErrorException;

public interface IKMFMessageWriter
{
    IKMFMessageWriter setPrivateKeyOwner(final IKMFInstanceCryptoModule cryptoModule);

    IKMFMessageWriter sign(final KMFMessage messageObj) throws KMFMessageWriteErrorException;
    
    String write(final KMFMessage messageObj);
}
