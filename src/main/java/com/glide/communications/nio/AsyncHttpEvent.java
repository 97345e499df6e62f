/*
 * Wraps an HTTP event with the instant the wrapper was created, and hands that event to the
 * watcher registered with HTTPClient on the first call to notifyIfNecessary; later calls do
 * nothing.
 */
package com.glide.communications.nio;

import com.glide.communications.HTTPClient;
import com.glide.communications.events.HTTPEvent;
import com.glide.communications.events.IHTTPEventWatcher;
import com.glide.util.Log;

import java.time.Instant;

/**
 * Used to trigger delayed execution of an {@linkplain IHTTPEventWatcher}. The watcher is notified at most once.
 */
@SuppressWarnings("nullness")
class AsyncHttpEvent
{
    //
    // PRIVATE VARIABLES
    //
    
    private Instant fEventTime;
    
    private HTTPEvent fEvent;
    
    private boolean fNotified = false;
    
    //
    // PACKAGE PROTECTED CONSTRUCTORS
    //
    
    AsyncHttpEvent(HTTPEvent event)
    {
        // The time is taken when the wrapper is built, not when the watcher is notified.
        fEventTime = Instant.now();
        fEvent = event;
    }
    
    //
    // PACKAGE PROTECTED METHODS
    //
    
    Instant getEventTime()
    {
        return fEventTime;
    }
    
    void notifyIfNecessary()
    {
        if (fNotified) 
            return;
        
        IHTTPEventWatcher watcher = HTTPClient.getHTTPEventWatcher();
        if (null != watcher)
        {
            try
            {
                watcher.watch(fEvent);
            }
            catch (Throwable t)
            {
                Log.errorNoBroadcast("Failed to invoke watcher for HTTP event", t);
            }
        }
        
        // Set even when no watcher is registered or the watcher threw, so the event is never
        // offered again.
        fNotified = true;
    }
}
