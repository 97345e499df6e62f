/*
 * Public entry point that forwards each call to a package-private compact reader created with the
 * instance; setPublicKeyOwner returns that inner reader, so chained calls go to it directly.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.KMFMessageReadErrorException;

public class KMFMessageReader
{
    private IKMFMessageReader fReader = new KMFJWSCompactMessageReader();

    public IKMFMessageReader setPublicKeyOwner(final IKMFInstanceCryptoModule cryptoModule)
    {
        return fReader.setPublicKeyOwner(cryptoModule);
    }

    public KMFMessage read(final String messageStr) throws KMFMessageReadErrorException
    {
        return fReader.read(messageStr);
    }

    public boolean verify(final KMFMessage messageObj) throws KMFMessageReadErrorException
    {
        return fReader.verify(messageObj);
    }

}
