/*
 * Builds an HTTP Basic Authorization header from a user name and password.
 */
package com.glide.communications.nio;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class RequestUtil
{
    public static Header makeBasicAuthHeader(String username, String password)
    {
        String credentials = username + ":" + password;
        // getBytes uses the platform default charset to encode the user:password string.
        String encoded = Base64.encodeBase64String(credentials.getBytes());
        return new BasicHeader("Authorization", "Basic " + encoded);
    }

}
