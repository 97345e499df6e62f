package com.glide.communications.events;

/**
 * Notifies clients of the outcome of an HTTP request.
 */
public interface IHTTPEventWatcher
{
    /**
     * Provides details of an HTTP request and its outcome.
     * @param event containing the HTTP request and outcome details
     */
    void watch(HTTPEvent event);

}
