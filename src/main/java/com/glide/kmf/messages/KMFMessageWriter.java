/*
 * Public entry point that forwards each call to a package-private compact writer created with the
 * instance; setPrivateKeyOwner and sign return that inner writer for chaining.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.KMFMessageWriteErrorException;

public class KMFMessageWriter
{
    private IKMFMessageWriter fWriter = new KMFJWSCompactMessageWriter();

    public IKMFMessageWriter setPrivateKeyOwner(final IKMFInstanceCryptoModule cryptoModule)
    {
        return fWriter.setPrivateKeyOwner(cryptoModule);
    }

    public String write(final KMFMessage messageObj)
    {
        return fWriter.write(messageObj);
    }

    public IKMFMessageWriter sign(final KMFMessage messageObj) throws KMFMessageWriteErrorException
    {
        return fWriter.sign(messageObj);
    }
}
