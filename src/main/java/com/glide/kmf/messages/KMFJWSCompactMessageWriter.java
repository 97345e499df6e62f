/*
 * Produces the compact form header.body.signature. sign builds the header and body segments, signs
 * their UTF-8 bytes with the crypto module from setPrivateKeyOwner, and stores the signature on
 * the message. write then joins both segments with the Base64 signature, so sign must run before
 * write.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.CryptoModuleException;
import com.glide.kmf.commons.exceptions.KMFMessageWriteErrorException;

class KMFJWSCompactMessageWriter extends AKMFMessageOperation implements IKMFMessageWriter
{
    private IKMFInstanceCryptoModule fCryptoModule;

    public KMFJWSCompactMessageWriter setPrivateKeyOwner(final IKMFInstanceCryptoModule cryptoModule)
    {
        fCryptoModule = cryptoModule;
        return this;
    }

    public KMFJWSCompactMessageWriter sign(final KMFMessage messageObj) throws KMFMessageWriteErrorException
    {
        if (messageObj == null)
        {
            throw new KMFMessageWriteErrorException("Failed to sign null input.");
        }

        if (fCryptoModule == null)
        {
            throw new KMFMessageWriteErrorException("Failed to sign with missing crypto module.");
        }
        // This is the same construction the reader's verify rebuilds, so any change here must be
        // made there too or signatures stop matching.
        String StringToSign = encodeHeader(messageObj) + DOT + encode(messageObj.getBody());

        byte[] sigBytes;
        try
        {
            sigBytes = fCryptoModule.sign(StringToSign.getBytes(STR_ENCODE_SCHEME));
        }
        catch(CryptoModuleException | CryptoOperationException e)
        {
            throw new KMFMessageWriteErrorException("Failed to sign for crypto error.\n" + e.toString(), e);
        }
        messageObj.setSignature(sigBytes);
        return this;
    }

    public String write(KMFMessage messageObj)
    {
        if (messageObj == null)
        {
            // A null message gives an empty string rather than an exception.
            return "";
        }
        return encodeHeader(messageObj) + DOT + encode(messageObj.getBody()) + DOT + encode(messageObj.getSignature());
    }
    
}
