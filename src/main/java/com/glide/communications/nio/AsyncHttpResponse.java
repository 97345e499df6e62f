package com.glide.communications.nio;

import com.glide.communications.events.AsyncHTTPEvent;

import java.time.Instant;

import org.apache.http.HttpResponse;

/**
 * Wraps a HTTP response or failure from {@link QueueProducerHttpClient}.
 */
public class AsyncHttpResponse
{
    //
    // PRIVATE VARIABLES
    //
    
    private Object fToken;
    
    private boolean fSuccess;
    
    private AsyncHttpEvent fEvent;
    
    private Exception fException;
    
    private HttpResponse fResponse;
    
    //
    // PUBLIC METHODS
    //
    
    /**
     * @return response received from the request, if successful
     */
    public HttpResponse getResponse()
    {
        // Every getter runs onAccess first, so the HTTP event reaches the watcher when the
        // consumer first reads any part of the response.
        onAccess();
        return fResponse;
    }
    
    /**
     * @return token provided by the caller at the time of execution
     */
    public Object getToken()
    {
        onAccess();
        return fToken;
    }
    
    /**
     * @return {@code true} if the request was successful
     */
    public boolean isSuccess()
    {
        onAccess();
        return fSuccess;
    }
    
    /**
     * @return exception encountered while sending or processing the request, if unsuccessful
     */
    public Exception getException()
    {
        onAccess();
        return fException;
    }
    
    /**
     * @return the approximate instant the response was received by this response object 
     */
    @SuppressWarnings("null")
    public Instant getResponseReceived()
    {
        onAccess();
        return fEvent.getEventTime();
    }
    
    //
    // PACKAGE PROTECTED METHODS
    //
    
    void discard()
    {
        fSuccess = false;
        // Overwrites any exception from the request; a response that was already received stays in
        // fResponse.
        fException = new RuntimeException("Discarded response, queue was full");
        // A dropped response is never read by a consumer, so this is what still notifies the
        // watcher for it.
        onAccess();
    }
    
    //
    // PACKAGE PROTECTED AND PROTECTED METHODS
    //
    
    static AsyncHttpResponse success(HttpResponse response, Object token, AsyncHTTPEvent event)
    {
        // A success always carries a null exception, and a failure a null response.
        AsyncHttpResponse result = new AsyncHttpResponse(response, null, token, event);
        result.fSuccess = true;
        return result;
    }
    
    static AsyncHttpResponse failure(Exception ex, Object token, AsyncHTTPEvent event)
    {
        AsyncHttpResponse result = new AsyncHttpResponse(null, ex, token, event);
        result.fSuccess = false;
        return result;
    }
    
    /**
     * Generates the HTTP event when the response is first accessed.
     */
    protected void onAccess()
    {
        fEvent.notifyIfNecessary();
    }
    
    private AsyncHttpResponse(
            HttpResponse response, 
            Exception ex,
            Object token, 
            AsyncHTTPEvent event)
    {
        // Wraps the event from the events package in this package's AsyncHttpEvent; the two names
        // differ only in case.
        this(response, ex, token, new AsyncHttpEvent(event));
    }
    
    protected AsyncHttpResponse(
            HttpResponse response, 
            Exception ex,
            Object token, 
            AsyncHttpEvent event)
    {
        fResponse = response;
        fException = ex;
        fToken = token;
        fEvent = event;
    }
    
    /**
     * Lets a subclass built by a response transformation pass the original's event into the
     * protected constructor, so the watcher is still notified at most once.
     */
    protected static AsyncHttpEvent getAsyncHttpEvent(AsyncHttpResponse response)
    {
        return response.fEvent;
    }
}
