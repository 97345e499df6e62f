/*
 * Builds key-exchange messages, turns them into signed strings, and reads signed strings back into
 * checked messages. The outgoing path fills the header claims, stores the payload, signs with a
 * private key module and writes header.body.signature. The incoming path parses with a reader,
 * compares the iss and aud claims with the expected instances, then verifies the signature with a
 * public key module. Failures on the outgoing side return null; failures on the incoming side
 * throw.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.KMFMessageReadErrorException;
import com.glide.kmf.commons.exceptions.KMFMessageWriteErrorException;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangePayload;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class KMFMessageFactory
{
    public static KMFMessage createMessage()
    {
        return new KMFMessage();
    }

    /**
     * Like the three-argument form, but uses the caller's nonce and returns the signed string
     * directly; any null argument, or a signing failure, gives null.
     */
    public String createMessage(String fromInstanceId, String toInstanceId, KMFKeyExchangePayload payloadObj,
            String nonce, IKMFInstanceCryptoModule privateKeyCryptoEngine)
    {
        if (fromInstanceId == null || toInstanceId == null || payloadObj == null || nonce == null
                || privateKeyCryptoEngine == null)
        {
            return null;
        }
        
        KMFMessage kmfMessageObject = createMessage();
        
        // One instant feeds both iat and exp, so exp is exactly 24 hours after iat; the ISO-8601
        // text from toString is what the reader parses with Instant.parse.
        Instant currentInstant = Instant.now();

        kmfMessageObject.header()
                .setCustomParam(KMFMessage.Header.Key_User_FromInstance, fromInstanceId)
                .setCustomParam(KMFMessage.Header.Key_User_ToInstance, toInstanceId)
                
                .setCustomParam(KMFMessage.Header.Key_IssueTime, currentInstant.toString())
                .setCustomParam(KMFMessage.Header.Key_User_ExpirationTime, (currentInstant.plus(24, ChronoUnit.HOURS)).toString())
                .setCustomParam(KMFMessage.Header.Key_User_PayloadType, payloadObj.getMessageType())
                .setCustomParam(KMFMessage.Header.Key_MessageType, "JOSE")
                .setNonce(nonce);

        kmfMessageObject.setPayload(payloadObj.getEncoded());

        return createSignedMessage(kmfMessageObject, privateKeyCryptoEngine);
    }

    /**
     * Builds an unsigned message with a fresh random nonce; pass it to createSignedMessage to sign
     * and serialize it.
     */
    public KMFMessage createMessage(String fromInstanceId, String toInstanceId, KMFKeyExchangePayload payloadObj)
    {
        if (fromInstanceId == null || toInstanceId == null || payloadObj == null)
        {
            return null;
        }

        KMFMessage kmfMessageObject = createMessage();

        Instant currentInstant = Instant.now();

        kmfMessageObject.header()
                .setCustomParam(KMFMessage.Header.Key_User_FromInstance, fromInstanceId)
                .setCustomParam(KMFMessage.Header.Key_User_ToInstance, toInstanceId)
                .setCustomParam(KMFMessage.Header.Key_IssueTime, currentInstant.toString())
                .setCustomParam(KMFMessage.Header.Key_User_ExpirationTime, (currentInstant.plus(24, ChronoUnit.HOURS)).toString())
                .setCustomParam(KMFMessage.Header.Key_User_PayloadType, payloadObj.getMessageType())
                .setCustomParam(KMFMessage.Header.Key_MessageType, "JOSE")
                .setNonce();

        kmfMessageObject.setPayload(payloadObj.getEncoded());

        return kmfMessageObject;
    }

    public String createSignedMessage(KMFMessage kmfMessageObj, IKMFInstanceCryptoModule privateKeyCryptoEngine)
    {
        if (kmfMessageObj == null || privateKeyCryptoEngine == null)
        {
            return null;
        }

        // A new writer is made on each call, so the signing module is not kept between calls.
        KMFMessageWriter writer = new KMFMessageWriter();
        try
        {
            // sign stores the signature on kmfMessageObj itself, so the passed message is changed
            // even if the returned string is discarded.
            writer.setPrivateKeyOwner(privateKeyCryptoEngine).sign(kmfMessageObj);
        }
        catch(KMFMessageWriteErrorException e)
        {
            Log.error("Failed to sign the kmf message.\n" + e.toString());
            return null;
        }

        return writer.write(kmfMessageObj);
    }

    /**
     * Throws on empty input, a malformed or stale message, a mismatched iss or aud, or a failed
     * signature; a null expected id always fails the match.
     */
    public KMFMessage readSignedMessage(final String messageStr, final String expectedFromInstance, final String expectedToInstance, 
                                        final IKMFInstanceCryptoModule publicKeyCryptoEngine) throws KMFMessageReadErrorException
    {
        if (StringUtil.nil(messageStr) || publicKeyCryptoEngine == null)
        {
            throw new KMFMessageReadErrorException("Invalid Input to kmf message string or public key crypto engine.");
        }

        KMFMessageReader reader = new KMFMessageReader();

        KMFMessage kmfMessageObj = reader.read(messageStr);

        String toInPayload = kmfMessageObj.header().getCustomParam(KMFMessage.Header.Key_User_ToInstance);
        String fromInPayload = kmfMessageObj.header().getCustomParam(KMFMessage.Header.Key_User_FromInstance);
        
        // Claims are compared before the signature is checked, so a rejection here says nothing
        // about whether the signature was valid.
        if (StringUtil.nil(toInPayload) || StringUtil.nil(fromInPayload) || !toInPayload.equals(expectedToInstance) || !fromInPayload.equals(expectedFromInstance))
        {
            throw new KMFMessageReadErrorException(String.format("Invalid destination instance id, %s, and senderinstance id %s within the payload.", toInPayload, fromInPayload));
        }

        // The key must be set before verify, which dereferences it.
        reader.setPublicKeyOwner(publicKeyCryptoEngine);

        if (!reader.verify(kmfMessageObj))
        {
            throw new KMFMessageReadErrorException("Failed to verify the signature of the kmf message.");
        }

        return kmfMessageObj;
    }

}
