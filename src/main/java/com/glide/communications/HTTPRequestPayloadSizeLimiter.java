/*
 * Sends GET requests through one wrapped HTTPRequest and keeps a running total of response payload
 * sizes across calls on the same instance, throwing once that total passes a maximum. The setters
 * configure the wrapped request, then get() sends, turns a missing or failed response into
 * HttpException, and adds the response size to the total.
 */
package com.glide.communications;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.math.NumberUtils;

public class HTTPRequestPayloadSizeLimiter
{
    private final int fMaxPayloadSizeBytes;
    
    private final HTTPRequest fHTTPRequest = new HTTPRequest("");
    
    /**
     * Running byte total for this instance; it starts at the constructor's initial size and only
     * grows.
     */
    private int fPayloadSize;
    
    public HTTPRequestPayloadSizeLimiter(int maxPayloadSizeBytes, int connectTimeout) {
        this(0, maxPayloadSizeBytes, connectTimeout);
    }
    
    public HTTPRequestPayloadSizeLimiter(int initialSize, int maxPayloadSizeBytes, int connectTimeout) {
        fHTTPRequest.setHttpTimeout(connectTimeout);
        fMaxPayloadSizeBytes = maxPayloadSizeBytes;
        fPayloadSize = initialSize;
    }
    
    public HTTPResponse get() throws HttpException {
        // The wrapped request is built with an empty URL, so setURL must be called before get().
        if (fHTTPRequest.getURL().isEmpty())
            throw new IllegalStateException("Url must be set to make a request.");
        
        HTTPResponse httpResponse = getHttpResponse();
        
        validateResponse(httpResponse);
        validateAccumulatedPayloadSizeForCurrentConnection(httpResponse);
        
        return httpResponse;
    }

    public void setURL(String url) {
        fHTTPRequest.setURL(url);
    }
    
    public void setBasicAuth(String userName, String password) {
        fHTTPRequest.setBasicAuth(userName, password);
    }
    
    public void setFollowRedirect(boolean followRedirect) {
        fHTTPRequest.setFollowRedirect(followRedirect);
    }
    
    int getPayloadSize() {
        return fPayloadSize;
    }

    HTTPResponse getHttpResponse() {
        GetMethod method = new GetMethod(fHTTPRequest.getURL());
        method.setFollowRedirects(fHTTPRequest.getFollowRedirect());
        return fHTTPRequest.send(method);
    }

    private void validateResponse(HTTPResponse httpResponse) throws HttpException {
        if (httpResponse == null || httpResponse.haveError()) {
            // An error recorded on the wrapped request takes precedence over the response's own
            // error message.
            String errMessage = fHTTPRequest.getErrorMessage() != null ? 
                    fHTTPRequest.getErrorMessage() : httpResponse.getErrorMessage();
            throw new HttpException(errMessage);
        }
    }
    
    private void validateAccumulatedPayloadSizeForCurrentConnection(HTTPResponse httpResponse) {
        long contentLength = getPayloadSize(httpResponse);
        // The size is added before the check, so a rejected response still counts. For example,
        // with a maximum of 1000, a total of 600 plus 500 gives 1100, which throws, and every
        // later call also throws.
        fPayloadSize += contentLength;
        
        if (fPayloadSize > fMaxPayloadSizeBytes)
            throw new IllegalStateException("Response payload size of " + fPayloadSize + " bytes exceeds allowed maximum"
                                                + " size of " + fMaxPayloadSizeBytes + " bytes.");
    }
    
    private long getPayloadSize(HTTPResponse httpResponse) {
        // A missing or non-numeric Content-Length becomes -1, which falls back to the measured
        // response length.
        long contentLength = NumberUtils.toLong(httpResponse.getHeader("Content-Length"), -1);
        
        if (contentLength == -1)
            contentLength = httpResponse.getResponseLength();
        
        return contentLength;
    }
}
