package com.glide.communications.nio;

import com.glide.caller.ICallable;
import com.glide.communications.GlideSSLProtocolSocketFactory;
import com.glide.communications.HTTPClient;
import com.glide.communications.events.AsyncHTTPEvent;
import com.glide.outbound_http_log.HTTPLogLevel;
import com.glide.util.BoundedIntProperty;
import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.httpclient.URIException;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.ExceptionEvent;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Acts like a HttpClient that queues up responses to a given queue. Use this when the calls (and their responses)
 * can be processed out-of-band and you don't the need to wait for the response.
 * 
 * This transmits a {@linkplain AsyncHttpResponse} to a provide {@linkplain BlockingQueue} that must
 * be concurrently consumed by the caller.
 * 
 * This uses bounded DiskBacked streams for the connection response buffers.
 */
public class QueueProducerHttpClient
{
    /**
     * Both limits are read once when the class loads.
     */
    public static final String GLIDE_HTTPASYNC_MAX_PER_ROUTE = "glide.http.async.max_per_route";
    public static final String GLIDE_HTTPASYNC_MAX_TOTAL = "glide.http.async.max_total";
    
    //
    // IMPLEMENTATION NOTE:
    // The singleton is configured on a first come first served basis, from the thread factory and response
    // transformation of the first {@linkplain IAsyncClientSupport} passed to get().
    //

    //
    // PRIVATE STATIC FIELDS
    //

    private static volatile QueueProducerHttpClient INSTANCE = null;

    /**
     * Max connections per route, defers to system property 'glide.http.async.max_per_route', and 30.
     */
    private final static int MAX_CONNECTIONS_PER_ROUTE = GlideProperties.getInt(GLIDE_HTTPASYNC_MAX_PER_ROUTE, 30);

    /**
     * Max total connections, defers to system property 'glide.http.async.max_total', and 90.
     */
    private final static int MAX_CONNECTIONS_TOTAL = GlideProperties.getInt(GLIDE_HTTPASYNC_MAX_TOTAL, 90);

    /**
     * Default socket timeout (175 seconds)
     */
    private static final int TIMEOUT_DEFAULT_MS = 175 * 1000;

    /**
     * Default connection timeout (10 seconds)
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT_MS = 10 * 1000; 

    /**
     * Minimum timeout value
     */
    private static final int TIMEOUT_MIN_MS = 5 * 1000;
    
    /**
     * Maximum timeout value (30 minutes)
     */
    private static final int TIMEOUT_MAX_MS = 30 * 60 * 1000;

    /** 
     * Default socket timeout, set in the constructor.
     */
    private int fDefaultSocketTimeout;

    /** 
     * Connection timeout, set in the constructor.
     */
    private int fConnectTimeout;

    private static final GlideProperty INSTANCE_ID = new GlideProperty("instance_id");

    private ConnectingIOReactor fReactor;

    private CloseableHttpAsyncClient fClient;
    
    private UnaryOperator<AsyncHttpResponse> fResponseHandler;
    
    /** 
     * Default is {@linkplain HTTPLogLevel#BASIC} 
     */
    private HTTPLogLevel fHTTPLogLevel = HTTPLogLevel.BASIC;

    private final ICallable<List<ExceptionEvent>, Throwable> fIOReactorGetAuditLog;

    //
    // PACKAGE PROTECTED CONSTRUCTORS
    //

    /**
     * Allocates a {@linkplain PoolingNHttpClientConnectionManager} with {@link #MAX_CONNECTIONS_TOTAL} total
     * connections and {@link #MAX_CONNECTIONS_PER_ROUTE} connections per route.
     */
    QueueProducerHttpClient(ThreadFactory threadCreator, UnaryOperator<AsyncHttpResponse> responseHandler)
    {
        // Read with a 175 s default and bounded to 5 s through 30 min. A socket timeout passed to
        // execute bypasses these bounds.
        fDefaultSocketTimeout = new BoundedIntProperty("glide.http.timeout", TIMEOUT_DEFAULT_MS, 
                TIMEOUT_MIN_MS, TIMEOUT_MAX_MS).getInt();
        fConnectTimeout = new BoundedIntProperty("glide.http.connection_timeout", CONNECTION_TIMEOUT_DEFAULT_MS, 
                TIMEOUT_MIN_MS, TIMEOUT_MAX_MS).getInt();

        try
        {
            // One IO dispatch thread multiplexes every connection. The same thread factory also
            // builds the client's threads.
            fReactor = new DefaultConnectingIOReactor(IOReactorConfig.custom().setIoThreadCount(1).build(), threadCreator);
            // Captured once here for use in execute's error path.
            fIOReactorGetAuditLog = ((DefaultConnectingIOReactor) fReactor)::getAuditLog;
        }
        catch (IOReactorException e)
        {
            // The cause is logged on its own before the wrapped exception is thrown. Because the
            // constructor throws, INSTANCE stays null and the next get() tries again.
            if (null != e.getCause())
                Log.errorNoBroadcast("Unexpected exception initializing HTTP client", e.getCause());
            throw new RuntimeException("Unexpected I/O exception initializing HTTP client", e);
        }

        fResponseHandler = responseHandler; 

        // Only http and https are registered; https goes through the Glide SSL strategy.
        Registry<SchemeIOSessionStrategy> protocolStrategies = RegistryBuilder
                .<SchemeIOSessionStrategy>create()
                .register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", GlideSSLProtocolSocketFactory.createGlideSSLStrategy())
                .build();

        PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(fReactor, protocolStrategies);
        
        // With the defaults, 90 total and 30 per route, three hosts at their per-route limit fill
        // the whole pool.
        connManager.setMaxTotal(MAX_CONNECTIONS_TOTAL);
        connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        
        // Connections are never reused, so each request opens its own connection. The pool limits
        // therefore cap concurrent requests.
        ConnectionReuseStrategy strategy = NoConnectionReuseStrategy.INSTANCE;
        
        fClient = HttpAsyncClientBuilder.create()
                .setConnectionManager(connManager)
                .setConnectionReuseStrategy(strategy)
                .setThreadFactory(threadCreator)
                .build();
        
        // Started here, so execute can be called as soon as the constructor returns.
        fClient.start();
    }
    
    //
    // PUBLIC METHODS
    //

    /**
     * Make a HTTP call asynchronously and use the given queue for the reponses
     * 
     * @param request     the request
     * @param queue       the queue to add to
     * @param token       the token, returned in the response so can be used to identify call
     */
    public void execute(HttpUriRequest request, @SuppressWarnings("rawtypes") BlockingQueue queue, Object token)
    {
        execute(request, queue, token, fDefaultSocketTimeout);
    }
    
    /**
     * Make a HTTP call asynchronously with the given socket timeout and use the given queue for the reponses
     * 
     * @param request        the request
     * @param queue          the queue to add to
     * @param token          the token, returned in the response so can be used to identify call
     * @param socketTimeout  the socket timeout in milliseconds
     */
    public void execute(HttpUriRequest request, @SuppressWarnings("rawtypes") BlockingQueue queue, Object token, 
            int socketTimeout)
    {
        // The connect timeout bounds both the wait to lease a pooled connection and the TCP
        // connect.
        RequestConfig config = RequestConfig.custom()
            .setConnectionRequestTimeout(fConnectTimeout)
            .setConnectTimeout(fConnectTimeout)
            .setSocketTimeout(socketTimeout)
            .build();

        HttpClientContext localContext = HttpClientContext.create();
        localContext.setRequestConfig(config);
        // offer never blocks. On a full bounded queue it returns false, and the callback then
        // discards the response.
        execute(request, localContext, queue::offer, token);
    }
    
    /**
     * Make a HTTP call asynchronously and hand the response to the given writer
     * 
     * @param request     the request
     * @param context     the client context of the call
     * @param queueWriter accepts the response, returns {@code false} if it was dropped
     * @param token       the token, returned in the response so can be used to identify call
     */
    @SuppressWarnings("unchecked")
    public void execute(
            HttpUriRequest request, 
            HttpClientContext context,
            Predicate        queueWriter, 
            Object           token)
    {
        URI requestUri = request.getURI();
        // A URI without a host, such as a relative one, is rejected before anything is sent.
        HttpHost target = URIUtils.extractHost(requestUri);
        if (null == target)
            throw new IllegalArgumentException("Failed to get host from " + requestUri);
        
        // A rejected URI is logged as a security warning and rethrown with the URI in the message.
        try { HTTPClient.validateURI(requestUri); }
        catch (SecurityException e)
        {
            String msg = "Request not sent to uri= " + requestUri + " : " + e;
            Log.securityWarnNoBroadcast(msg);
            throw new SecurityException(msg, e); 
        }
        
        //
        // Tag the request with this instance's ID, if any:
        //
        
        String instanceId  = INSTANCE_ID.getValue();
        
        // setHeader changes the caller's request object itself.
        if (StringUtil.notNil(instanceId))
            request.setHeader("X-SNC-INTEGRATION-SOURCE", instanceId);

        FutureCallback<HttpResponse> callback = makeCallback(queueWriter, token, new AsyncHTTPEvent(request, fHTTPLogLevel));

        try
        {
            if (HTTPClient.LOG_DEBUG.isTrue())
                Log.debugNoBroadcast("httpasyncclient-executor: Sending an asynchronous HTTP request to " + requestUri);

            // A new consumer is needed per request because it holds that response's state. The
            // event captures the log level current at this moment.
            fClient.execute(
                    HttpAsyncMethods.create(target, request),  
                    new AsyncResponseConsumer(), 
                    context, 
                    callback);
            // Only reached when submission did not throw.
            notifyUsageWatcher(requestUri);
        }
        catch (Exception e)
        {
            // Submission errors are logged, not rethrown, so the caller gets no exception from
            // this call.
            try
            {
                // IOreactor exceptions will be logged
                Log.errorNoBroadcast("AsyncProducer error. IO Reactor exceptions are:", e);
                List<ExceptionEvent> exceptionEvents = fIOReactorGetAuditLog.call();
                // Sorted by timestamp so the reactor's causes are logged in the order they
                // happened.
                exceptionEvents.sort(Comparator.comparing(ExceptionEvent::getTimestamp));
                for (ExceptionEvent exceptionEvent: exceptionEvents) {
                    Log.errorNoBroadcast(exceptionEvent.getCause());
                }

            }
            catch (Throwable t)
            {
                Log.errorNoBroadcast(t);
            }
            callback.failed(e);
        }
    }

    public static QueueProducerHttpClient get(final IAsyncClientSupport support)
    {
        // Once an instance exists, the support passed here is ignored.
        if (null == INSTANCE)
            initialize(support);
        
        return INSTANCE;
    }

    /**
     * @param logLevel the log level to set
     */
    public void setLogLevel(HTTPLogLevel logLevel)
    {
        // Applies only to requests executed afterwards, since each event takes the level when it
        // is created.
        fHTTPLogLevel = logLevel;
    }
    
    /**
     * Shuts down the IO reactor and closes the client, ignoring exceptions.
     */
    public void shutdown()
    {
        try
        {
            // Waits up to 50 ms for the reactor. The client is closed in the finally block
            // whatever happens here.
            fReactor.shutdown(50);
        }
        catch (Exception e)
        {
            //
            // Expected
            //
        }
        finally
        {
            try
            {
                fClient.close();
            }
            catch (Exception e)
            {
                //
                // Expected
                //
            }
        }
    }
    
    //
    // PRIVATE STATIC METHODS
    //
    
    private static synchronized void initialize(final IAsyncClientSupport support)
    {
        if (null == INSTANCE)
            INSTANCE = new QueueProducerHttpClient(support.getThreadFactory(), support.getResponseTransformation());
    }
    
    @SuppressWarnings("rawtypes")
    private FutureCallback<HttpResponse> makeCallback(final Predicate queueWriter, final Object token, 
            final AsyncHTTPEvent event)
    {
        // Started just before the request is submitted; the elapsed time is recorded on completion
        // or failure.
        final StopWatch timer = new StopWatch();
        return new FutureCallback<HttpResponse>()
        {
            public void completed(HttpResponse response)
            {
                try
                {
                    // The event is filled in before wrapping, so the watcher sees the response and
                    // its timing.
                    event.setResponse(response, timer.getTime());
                    // The transformation's result, not the original, is what gets queued or
                    // discarded.
                    AsyncHttpResponse httpResponse = fResponseHandler.apply(AsyncHttpResponse.success(response, token, event));
                    if (!queueWriter.test(httpResponse))
                    {
                        Log.errorNoBroadcast("Dropping async HTTP response, queue is full");
                        // discard still fires the watcher once for the dropped response.
                        httpResponse.discard();
                    }
                }
                catch (Throwable t)
                {
                    // Caught so no exception escapes the callback.
                    Log.error("Failed to handle HTTP response", t);
                }
            }

            public void failed(Exception e)
            {
                try
                {
                    event.setError(e.getMessage(), timer.getTime());
                    
                    AsyncHttpResponse httpResponse = fResponseHandler.apply(AsyncHttpResponse.failure(e, token, event));
                    if (!queueWriter.test(httpResponse))
                    {
                        Log.errorNoBroadcast("Dropping async HTTP failure, queue is full. Exception:", e);
                        httpResponse.discard();
                    }
                }
                catch (Throwable t)
                {
                    Log.error("Failed to handle HTTP error", t);
                }
            }

            public void cancelled()
            {
                // Cancellation is reported as a failure, so the queue still receives an entry for
                // the token.
                failed(new UnsupportedOperationException("Cancellation not supported"));
            }
        };
    }
    
    private void notifyUsageWatcher(URI requestURI)
    {
        try
        {
            // Converted to the commons-httpclient URI type the watcher API takes. A conversion
            // error only logs a warning.
            USAGE_WATCHER.notifyOutboundWatcher(new org.apache.commons.httpclient.URI(requestURI.toASCIIString(), true));
        }
        catch (URIException e)
        {
            Log.warn("Failed to log outbound async HTTP event", e);
        }
    }
    
    //
    // INNER CLASSES
    //
    
    /**
     * Gives access to the protected notifyOutboundWatcher API.
     */
    private static class MyUsageWatcher extends HTTPClient
    {
        /**
         * Redeclared in this package so QueueProducerHttpClient can call the protected method.
         */
        @Override
        protected void notifyOutboundWatcher(org.apache.commons.httpclient.URI requestURI)
        {
            super.notifyOutboundWatcher(requestURI);
        }
    }
    
    private static MyUsageWatcher USAGE_WATCHER = new MyUsageWatcher();

}
