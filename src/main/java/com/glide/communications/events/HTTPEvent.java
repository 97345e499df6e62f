/*
 * Holds the details of one HTTP exchange for read-only consumers such as IHTTPEventWatcher.watch:
 * request and response headers, bodies, status code, URI, protocol version, timing, method, query
 * and MID server. Its public members are getters only, and a shared content-limit property is kept
 * as a static.
 */
package com.glide.communications.events;

import com.glide.util.GlideProperty;
import com.glide.util.StringUtil;

import java.util.Map;

import org.apache.commons.httpclient.URI;

public class HTTPEvent
{
    /**
     * Built from the glide.outbound_http.content.max_limit property name, with
     * DEFAULT_CONTENT_LENGTH (100) as its default; being static, one instance is shared by every
     * event.
     */
    protected static final GlideProperty fContentLimit = new GlideProperty(HTTPEventConstants.OUTBOUND_HTTP_CONTENT_LIMIT, HTTPEventConstants.DEFAULT_CONTENT_LENGTH);

    /**
     * These fields have no setters in this class, so only subclasses or code in this package can
     * fill them; every getter returns them as stored.
     */
    protected Map<String, String> fRequestHeaders;
    protected Map<String, String> fResponseHeaders;
    protected int fStatusCode;
    protected boolean isError;
    protected URI fUri;
    protected String fRequestBody;
    protected String fResponseBody;
    protected String fErrorMessage;
    protected String fProtocolVersion;
    protected long fResponseTime;
    protected String fMethod;
    protected String fMIDServer;
    protected String fRequestQuery;

    public int getRequestLength()
    {
        // TO BE IMPLEMENTED!
        return HTTPEventConstants.ERROR_RESPONSE_LENGTH;
    }

    public int getResponseLength()
    {
        // TO BE IMPLEMENTED!
        return HTTPEventConstants.ERROR_RESPONSE_LENGTH;
    }

    public Map<String, String> getRequestHeaders()
    {
        return fRequestHeaders;
    }

    public Map<String, String> getResponseHeaders()
    {
        return fResponseHeaders;
    }

    public int getStatusCode()
    {
        return fStatusCode;
    }

    public boolean isError()
    {
        // True whenever fErrorMessage is non-nil according to StringUtil.notNil; neither the
        // status code nor the isError field is consulted.
        return StringUtil.notNil(fErrorMessage);
    }

    public String getErrorMessage()
    {
        return fErrorMessage;
    }

    public URI getRequestURI()
    {
        return fUri;
    }

    public String getRequestBody()
    {
        return fRequestBody;
    }

    public String getResponseBody()
    {
        return fResponseBody;
    }

    public String getProtocolVersion()
    {
        return fProtocolVersion;
    }

    public long getResponseTimeMilliSecs()
    {
        return fResponseTime;
    }

    public String getHttpMethod()
    {
        return fMethod;
    }

    /**
     * Returns the same fResponseTime value as getResponseTimeMilliSecs.
     */
    public long getResponseTime()
    {
        return fResponseTime;
    }

    public String getMIDServer()
    {
        return fMIDServer;
    }

    public String getRequestQuery()
    {
        return fRequestQuery;
    }
}
