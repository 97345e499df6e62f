/*
 * Shared helpers for the compact reader and writer: Base64 through StringUtil, and the encoding of
 * a message header as UTF-8 JSON. Signing and verifying both use that header encoding to rebuild
 * the signed text.
 */
package com.glide.kmf.messages;

import com.glide.util.StringUtil;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AKMFMessageOperation
{
    protected static final Charset STR_ENCODE_SCHEME = StandardCharsets.UTF_8;
    protected static final String DOT = ".";

    protected String encodeHeader(final KMFMessage messageObj)
    {
        // Changes the passed header itself, so alg is RS512 on the message afterwards.
        messageObj.header().setCustomParam("alg", "RS512");
        String headerStr = new Gson().toJson(messageObj.header().getContents());

        return encode(headerStr.getBytes(STR_ENCODE_SCHEME));
    }

    protected String encode(final byte rawByte[])
    {
        return StringUtil.base64Encode(rawByte);
    }

    protected byte[] decode(final String dataStr)
    {
        return StringUtil.base64DecodeAsBytes(dataStr);
    }
}
