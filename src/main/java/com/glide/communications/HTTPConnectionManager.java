/*
 * Supplies the Apache Commons HttpClient connection manager that callers should use, chosen by a
 * property read on each call. A single shared multithreaded manager is built once in the static
 * block and sized from the two limit properties. A listener is registered on all three properties
 * so that later changes can be applied. The static block also registers a custom HTTPS socket
 * factory on port 443; if that fails, the error is logged and class loading still completes.
 */
package com.glide.communications;

import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.Log;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

public class HTTPConnectionManager implements IHTTPConstants {

	/**
	 * Shared pool whose limits are set in the static block and may later be changed by the
	 * listener through getInstance().
	 */
	private static final MultiThreadedHttpConnectionManager INSTANCE = new MultiThreadedHttpConnectionManager();
	
	private static final GlideProperty fUseMultiThreadedConnectionManager = new GlideProperty("glide.http.use_connection_mgr", true);
	private static final GlideProperty fMaxConnections = new GlideProperty("glide.http.connection_mgr.max_connections", 20);
	private static final GlideProperty fMaxConnectionsPerHost = new GlideProperty("glide.http.connection_mgr.max_connections_per_host", 4);
	
	/**
	 * Registered for use_connection_mgr as well, although the listener acts only on the two limit
	 * properties.
	 */
	private static final HTTPConnectionManagerPropertyChangeListener fListener;
	
	static{
		INSTANCE.getParams().setMaxTotalConnections(fMaxConnections.getInt());
		INSTANCE.getParams().setDefaultMaxConnectionsPerHost(fMaxConnectionsPerHost.getInt());
		
		fListener = new HTTPConnectionManagerPropertyChangeListener();
		GlideProperties.registerListener("glide.http.use_connection_mgr",  fListener);
		GlideProperties.registerListener("glide.http.connection_mgr.max_connections",  fListener);
		GlideProperties.registerListener("glide.http.connection_mgr.max_connections_per_host",  fListener);
		
		// Register the Glide HTTPS protocol socket factory
		try {
			HTTPClient.registerProtocol("https", "com.glide.communications.GlideSSLProtocolSocketFactory",443);
        } catch (Exception e) {
        	Log.error("Unable to register Glide HTTPS protocol socket factory!", e);
        }
	}
	
	private HTTPConnectionManager() { }
	
	/**
	 * When the property is false, each call builds a new, unshared simple manager, so no
	 * connections are pooled between callers.
	 */
	public static HttpConnectionManager getInstance(){
		if(fUseMultiThreadedConnectionManager.isTrue()){
			return INSTANCE;
		}
		else{
			return new SimpleHttpConnectionManager();
		}
	}
}
