/*
 * Holds one message as a header map of string claims, raw body bytes and raw signature bytes, all
 * changed in place. Header is an inner class that owns the map. Writers serialize a copy of it
 * from getContents, and readers fill it through setContents. The key constants name the claims the
 * factory sets and the reader checks.
 */
package com.glide.kmf.messages;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class KMFMessage implements Serializable
{
    /**
     * It would be used as a basic message in our kmf messages
     * 
     * The class will have following fields: 1) header object 2) body object 3)
     * signature object
     **/

    private static final long serialVersionUID = 3301740731021706025L;
    /**
     * Charset used by both setPayload and getPayload, so a String payload round-trips through the
     * body bytes.
     */
    public static final Charset DATA_ENCODEING_SCHEME = StandardCharsets.UTF_8;

    private Header fHeader;
    private byte[] fBody;
    private byte[] fSignature;

    public KMFMessage()
    {
        fHeader = new Header();
    }

    public Header header()
    {
        return fHeader;
    }

    public KMFMessage setBody(final byte[] data)
    {
        fBody = data;
        return this;
    }

    public KMFMessage setPayload(final String payload)
    {
        return setBody(payload.getBytes(DATA_ENCODEING_SCHEME));
    }

    public KMFMessage setSignature(final byte[] sigBytes)
    {
        fSignature = sigBytes;
        return this;
    }

    public byte[] getBody()
    {
        return fBody;
    }

    public String getPayload()
    {
        return new String(fBody, DATA_ENCODEING_SCHEME);
    }

    public byte[] getSignature()
    {
        return fSignature;
    }

    /**
     * A non-static inner class, so each Header belongs to its enclosing message.
     */
    public class Header implements Serializable
    {
        public static final String Key_IssueTime = "iat";
        public static final String Key_SigAlgorithm = "alg";
        public static final String Key_MessageType = "typ";
        public static final String Key_User_ExpirationTime = "exp";
        public static final String Key_User_Nonce = "nonce";
        public static final String Key_User_PayloadType = "purpose";
        public static final String Key_User_FromInstance = "iss";
        public static final String Key_User_ToInstance = "aud";

        /**
         * Holds every header claim, including those set by setNonce.
         */
        private Map<String, String> customParams;

        public Header()
        {
            customParams = new HashMap<String, String>();
        }

        public Header setCustomParam(String claimName, String value)
        {
            customParams.put(claimName, value);
            return this;
        }
        
        public String getCustomParam(String String)
        {
            return customParams.get(String);
        }

        /**
         * Uses the literal nonce key, the same value as Key_User_Nonce.
         */
        public Header setNonce(String nonce)
        {
            customParams.put("nonce", nonce);
            return this;
        }


        /**
         * Generates 32 random bytes, which Base64 encodes as a 44-character string with one '=' of
         * padding.
         */
        public Header setNonce()
        {
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);

            String nonceString = Base64.getEncoder().encodeToString(bytes);
            customParams.put("nonce", nonceString);

            return this;
        }

        public Map<String,String> getCustomParams()
        {
            return customParams;
        }

        /**
         * Returns a new map with the current claims; changes to it do not reach the header.
         */
        public Map<String,String> getContents()
        {
            Map<String,String> contents = new HashMap<>();
            contents.putAll(getCustomParams());
            return contents;
        }

        /**
         * Adds to the existing claims without clearing them; a key already present takes the
         * incoming value.
         */
        public Header setContents(Map<String, String> params)
        {
            customParams.putAll(params);
            return this;
        }
    }
}
