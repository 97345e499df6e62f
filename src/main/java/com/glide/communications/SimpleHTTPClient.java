package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.IOException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Simple Client for issuing HTTP commands.
 */

@GlideScriptable( name="GlideSimpleHTTPClient" )
public class SimpleHTTPClient extends HTTPClient {
    private String fURLString;
    private String fCookie;

    /**
     * Creates a SimpleHTTPClient with an empty server URL.
     *
     */
    @GlideScriptable
    public SimpleHTTPClient() {super();}

    /**
     * Creates a SimpleHTTPClient with the given server URL.
     *
     * @param URLString the URL to query
     */
    @GlideScriptable
    public SimpleHTTPClient(String URLString) {
        super();
        fURLString = URLString;
    }

    /**
     * This is the real method associated with <code>GlideSimpleHTTPClient.get('querystring')</code>
     * It returns null if the response status is not OK.
     *
     * @param queryString the query string to append to the URLString
     */
    @GlideScriptable
    public String get(String queryString) throws IOException {
        String urlContent = null;
        GetMethod getMethod = new GetMethod(fURLString);
        try {
            getMethod.addRequestHeader("User-Agent", "Mozilla");
            if (!StringUtil.nil(fCookie)) {
                getMethod.addRequestHeader("Cookie", fCookie);
            }
            getMethod.setQueryString(queryString);

            // Execute the method.
            int statusCode = executeMethod(getMethod);

            // generate error log message and return if execution failed
            if (statusCode != HttpStatus.SC_OK) {
                Log.error( "Method failed: (" + fURLString + "?" + queryString + ")" + getMethod.getStatusLine() + " with code: " + statusCode);
                return null;
            }

            // Get the resulting response content
            urlContent = getMethod.getResponseBodyAsString();
        } finally {
            // Release the connection.
            getMethod.releaseConnection();
        }
        return urlContent;
    }

    /**
     * Gets the URL String set for this client.
     *
     * @return the URL String
     */
    public String getURLString() {
        return fURLString;
    }

    /**
     * Sets the URL String for this client.
     *
     * @param string the URL String
     */
    public void setURLString(String string) {
        fURLString = string;
    }

    /**
     * Gets the session cookie for this client.
     *
     * @return session cookie
     */
    public String getCookie() {
        return fCookie;
    }

    /**
     * Sets the session cookie for this client.
     *
     * @param cookie session cookie to set
     */
    public void setCookie(String cookie) {
        this.fCookie = cookie;
    }

}
