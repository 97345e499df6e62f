/*
 * Read side of a response. HTTPResponse implements it and copies the body once in its constructor,
 * so getBody and getBodyAsStream share that single copy.
 */
package com.glide.communications;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IHTTPResponse
{
    org.apache.commons.httpclient.HttpMethod getHttpMethod();

    int getStatusCode();

    String getHeader(String name);

    Map getHeaders();

    List<IHTTPHeader> getAllHeaders();

    List<String> getCookies();

    String getBody();

    InputStream getBodyAsStream() throws IOException;

    boolean haveError();

    int getErrorCode();

    String getErrorMessage();

    int getResponseLength();
}
