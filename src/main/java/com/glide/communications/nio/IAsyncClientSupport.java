package com.glide.communications.nio;

import java.util.concurrent.ThreadFactory;
import java.util.function.UnaryOperator;

/**
 * Supplies the configuration for the shared QueueProducerHttpClient. Only the first instance
 * passed to get() is used.
 */
public interface IAsyncClientSupport
{
    ThreadFactory getThreadFactory();
    
    /**
     * Allows the caller to completely override the disposition of the {@linkplain AsyncHttpResponse} before
     * it is transmitted to the queue consumer.
     * 
     * @return a callback that can replace the supplied {@linkplain AsyncHttpResponse}, but must
     *  return a value that is the same type.
     */
    default UnaryOperator<AsyncHttpResponse> getResponseTransformation() 
    {
        // By default each response is queued unchanged.
        return UnaryOperator.identity();
    }
}
