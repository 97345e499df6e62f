/*
 * Parses and checks compact messages of the form header.body.signature, where each segment is
 * Base64. read matches the three segments, decodes the body and signature, and parses the header
 * JSON into a map; it rejects the message unless iat, alg and typ pass the checks. verify then
 * rebuilds the signed text from the message and asks the crypto module set by setPublicKeyOwner to
 * check the signature. read and verify are separate calls, so a caller must make both to get a
 * parsed and authenticated message.
 */
package com.glide.kmf.messages;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.exceptions.CryptoModuleException;
import com.glide.kmf.commons.exceptions.KMFMessageReadErrorException;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.SignatureException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KMFJWSCompactMessageReader extends AKMFMessageOperation implements IKMFMessageReader
{

    /**
     * The whole string must be three non-empty, dot-separated runs of the standard Base64 alphabet
     * with '=' padding; '-' and '_' do not match, and neither does an empty body.
     */
    private static final Pattern pattern = Pattern.compile("([a-zA-Z0-9=/+]+)\\.([a-zA-Z0-9=/+]+)\\.([a-zA-Z0-9=/+]+)");
    /**
     * Set by setPublicKeyOwner; verify dereferences it, so it must be set before verify is called.
     */
    private IKMFInstanceCryptoModule fCryptoModule;

    public KMFJWSCompactMessageReader setPublicKeyOwner(final IKMFInstanceCryptoModule cryptoModule)
    {
        fCryptoModule = cryptoModule;
        return this;
    }

    public boolean verify(final KMFMessage messageObj) throws KMFMessageReadErrorException
    {
        if (messageObj == null)
        {
            throw new KMFMessageReadErrorException("Cannot verify null message's signature");
        }

        try
        {
            // Rebuilds the signed text from the parsed header map and body the same way the writer
            // built it; encodeHeader also writes alg back into the header.
            String dataToVerify = encodeHeader(messageObj) + DOT + encode(messageObj.getBody());
            byte[] signature = messageObj.getSignature();
            return fCryptoModule.verifySignature(signature, dataToVerify.getBytes(STR_ENCODE_SCHEME));
        }
        catch(CryptoOperationException | CryptoModuleException | SignatureException e)
        {
            // Crypto failures are logged and reported as a failed verification rather than thrown.
            Log.error("Failed to verify message signature.\n" + e.toString());
            return false;
        }
    }

    public KMFMessage read(String messageStr) throws KMFMessageReadErrorException
    {
        if (messageStr == null)
        {
            throw new KMFMessageReadErrorException("Failed to read null input message.");
        }

        KMFMessage messageObj = KMFMessageFactory.createMessage();
        Matcher m = verifyMessageFormat(messageStr);

        // Body and signature are decoded before the header is checked, so a bad header still fails
        // the whole read.
        messageObj.setBody(decode(m.group(2)));
        messageObj.setSignature(decode(m.group(3)));

        String headStr = StringUtil.base64Decode(m.group(1));
        HashMap<String,String> params;
        try
        {
            // Gson returns null for empty input, and the check below turns that into a read error.
            params = (HashMap<String,String>) new Gson().fromJson(headStr, HashMap.class);
        }
        catch (JsonSyntaxException e)
        {
            throw new KMFMessageReadErrorException("Failed to parse KMFMessage library header");
        }

        if (params == null || !verifyLibraryHeaderFormat(params))
        {
            throw new KMFMessageReadErrorException("Failed to verify KMFMessage library header");
        }
        else
        {
            messageObj.header().setContents(params);
            return messageObj;
        }
    }

    private Matcher verifyMessageFormat(String messageStr) throws KMFMessageReadErrorException
    {
        Matcher m = pattern.matcher(messageStr);
        if (!m.matches())
        {
            throw new KMFMessageReadErrorException("The message format is incorrect.");
        }
        return m;
    }

    private boolean verifyLibraryHeaderFormat(HashMap<String,String> params)
    {
        String issueTime = params.get(KMFMessage.Header.Key_IssueTime);
        String signedAlgo = params.get(KMFMessage.Header.Key_SigAlgorithm);
        String messageType = params.get(KMFMessage.Header.Key_MessageType);

        if (issueTime == null || signedAlgo == null || messageType == null)
        {
            Log.error("The message header is incomplete.");
            return false;
        }

        Instant issueInstant;
        try
        {
            issueInstant = Instant.parse(issueTime);
        }
        catch (DateTimeParseException e)
        {
            Log.error("The message issue time is incorrect.");
            return false;
        }
        issueInstant.plus(2, ChronoUnit.MINUTES);
        Instant currentTimeStamp = Instant.now();

        // Allows clock skew in both directions. An iat 90 s away gives 90000 ms, inside the 120000
        // ms limit; an iat 3 minutes ago or ahead gives 180000 ms and is rejected.
        if (Math.abs(issueInstant.toEpochMilli() - currentTimeStamp.toEpochMilli()) > TimeUnit.MINUTES.toMillis(2))
        {
            Log.error("The message has expired. Please resend the message.");
            return false;
        }
        else if (!signedAlgo.equals("RS512"))
        {
            Log.error("The signature algorithm is incorrect.");
            return false;
        }
        else if (!messageType.equals("JOSE"))
        {
            Log.error("The message type is incorrect");
            return false;
        }
        return true;
    }

}
