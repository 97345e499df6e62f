/*
 * Stores cookie arrays under string keys; calculateKey derives such a key from a method and an
 * assign string.
 */
package com.glide.communications;

import org.apache.commons.httpclient.Cookie;

public interface IHttpCookieCache {
    void saveCookies(String key, Cookie[] c);

    void removeCookies(String key);

    Cookie[] getCookies(String key);

    void clear();

    String calculateKey(org.apache.commons.httpclient.HttpMethod method, String assign);
}
