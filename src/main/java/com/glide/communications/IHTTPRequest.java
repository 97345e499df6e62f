/*
 * Contract for an outbound HTTP request. Setters for headers, parameters, authentication, content
 * type and length, timeout and redirects are applied before one of the verb methods sends it. Each
 * verb returns an HTTPResponse, and those with a body take it as a String or an InputStream.
 * Failures are then read through getError, getErrorMessage and getErrorBody.
 */
package com.glide.communications;

import com.glide.outbound_http_log.HTTPLogLevel;

import java.io.InputStream;
import java.util.Map;

/**
 * Defines the interface for an HTTP request.
 */
public interface IHTTPRequest 
{
    HTTPResponse get();
    
    void useStrictContentLength(boolean strict);

    HTTPResponse del();

    HTTPResponse del(String body);
    
    HTTPResponse del(InputStream body);

    HTTPResponse post(String body);
    
    HTTPResponse post(InputStream body);
    
    HTTPResponse put(String body);
    
    HTTPResponse put(InputStream body);
    
    HTTPResponse patch(String body);
    
    HTTPResponse patch(InputStream body);

    void addHeader(String name, String value);

    void addParameter(String name, String value);

    void addParameter(String name, String value, boolean encoded);

    void setBasicAuth(String user, String password);

    void setContentType(String contentType);

    void setContentLength(long length);

    void setCookie(String cookie);

    String getErrorMessage();

    String getErrorBody();

    int getError();

    Map getHeaders();

    void setHttpTimeout(int timeout);

    void setHTTPLogLevel(HTTPLogLevel logLevel);

    void enableContentChunked();

    void setFollowRedirect(boolean flag);
}
