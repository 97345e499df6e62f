/*
 * Holds connection settings (endpoint, credentials, proxy, timeouts, compression, redirects,
 * headers and HTTP state) and applies them through setters to each RemoteGlideRecord or
 * RemoteGlideAggregate it creates. Settings are applied when a record is made, and each record
 * also gets a reference back to this factory. The two protected creation methods let a subclass
 * supply its own record types, and the limit overloads cast the result back to the concrete class
 * before setting the limit.
 */
package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.util.IGlideAggregate;
import com.glide.util.IGlideRecord;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpState;

@GlideScriptable
public class RemoteGlideRecordFactory implements IGlideRecordFactory 
{
	private String fUser;
	private String fPassword;
	private String fURL;
	private HttpState fHttpState;
	private String fProxyHost;
	private String fProxyPort;
	private String fProxyUser;
	private String fProxyPass;
	private boolean fShowQueries;
	/**
	 * Extra headers passed to every created record; setHeader with an existing name replaces its
	 * value.
	 */
	private HashMap fHeaders = new HashMap();
	/**
	 * Zero, the default, means the timeout is not passed on and the record keeps its own setting.
	 */
	private int fConnectTimeoutMs;
	private int fSocketTimeoutMs;
	private boolean fUseCompression = true;
	private boolean fRedirectSupported = true;
	/**
	 * Only values above zero are passed on.
	 */
	private int fMaxRedirects;
	
	public RemoteGlideRecordFactory(String endpoint) 
	{
		fURL = endpoint;
	}
	
	@GlideScriptable
	public RemoteGlideRecordFactory(String endpoint, String user, String pass) {
		fURL = endpoint;
		
		setBasicAuth(user, pass);
	}
	
	@GlideScriptable
	public IGlideRecord newGlideRecord(String table, int limit) {
		RemoteGlideRecord rgr = (RemoteGlideRecord) newGlideRecord(table);
		rgr.setLimit(limit);
		return rgr;
	}
	
	public IGlideRecord newGlideRecord(String table) {
		RemoteGlideRecord rgr = newRemoteGlideRecord(fURL, table);
		
		rgr.setupProxy(fProxyHost, fProxyPort, fProxyUser, fProxyPass);
		if (fConnectTimeoutMs > 0) {
			rgr.setConnectTimeoutMillisecs(fConnectTimeoutMs);
		}
		
		if (fSocketTimeoutMs > 0) {
			rgr.setSocketTimeoutMillisecs(fSocketTimeoutMs);
		}
		
		rgr.setUseGZIPCompression(fUseCompression);
		rgr.setRedirectSupported(fRedirectSupported);
		if (fMaxRedirects > 0)
			rgr.setMaxRedirects(fMaxRedirects);
		
		rgr.setShowQueries(fShowQueries);
		// With the one-argument constructor, user and password are still null here.
		rgr.setBasicAuth(fUser, fPassword);
		// Every record is handed the same HttpState reference held by this factory.
		rgr.setHttpState(fHttpState);
		rgr.setFactory(this);
		
		Iterator iter = fHeaders.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			String value = (String) fHeaders.get(name);
			
			rgr.setHeader(name, value);
		}
		
		return rgr;
	}
	
	public IGlideAggregate newGlideAggregate(String table, int limit) {
		RemoteGlideAggregate rga = (RemoteGlideAggregate) newGlideAggregate(table);
		rga.setLimit(limit);
		return rga;
	}
	
	public IGlideAggregate newGlideAggregate(String table) {
		// Same setup sequence as newGlideRecord; a change to one path should be mirrored in the
		// other.
		RemoteGlideAggregate rga = newRemoteGlideAggregate(fURL, table);
		
		rga.setupProxy(fProxyHost, fProxyPort, fProxyUser, fProxyPass);
		if (fConnectTimeoutMs > 0) {
			rga.setConnectTimeoutMillisecs(fConnectTimeoutMs);
		}
		
		if (fSocketTimeoutMs > 0) {
			rga.setSocketTimeoutMillisecs(fSocketTimeoutMs);
		}
		
		rga.setUseGZIPCompression(fUseCompression);
		rga.setRedirectSupported(fRedirectSupported);
		if (fMaxRedirects > 0)
			rga.setMaxRedirects(fMaxRedirects);
		
		rga.setShowQueries(fShowQueries);
		rga.setBasicAuth(fUser, fPassword);
		rga.setHttpState(fHttpState);
		rga.setFactory(this);
		
		Iterator iter = fHeaders.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			String value = (String) fHeaders.get(name);
			
			rga.setHeader(name, value);
		}
		
		return rga;
	}
	
	protected RemoteGlideAggregate newRemoteGlideAggregate(String endpoint, String table) {
		return new RemoteGlideAggregate(endpoint, table);
	}
	
	protected RemoteGlideRecord newRemoteGlideRecord(String endpoint, String table) {
		return new RemoteGlideRecord(endpoint, table);
	}
	
	public void setupProxy(String host, String port, String user, String pass) {
		// Just hold onto these
		fProxyHost = host;
		fProxyPort = port;
		fProxyUser = user;
		fProxyPass = pass;
	}
	
	/**
	 * Private, so credentials can only be set through the three-argument constructor.
	 */
	private void setBasicAuth(String user, String pass) {
		fUser = user;
		fPassword = pass;
	}
	
	public void setShowQueries(boolean b) {
		fShowQueries = b;
	}
	
	public void setHeader(String name, String value) {
		fHeaders.put(name, value);
	}
	
	public void clearHeader(String name) {
		fHeaders.remove(name);
	}
	
	@GlideScriptable
	public HttpState getHttpState() {
		return fHttpState;
	}
	
	public void setHttpState(HttpState httpState) {
		fHttpState = httpState;
	}
	
	public void setTimeout(int timeoutSeconds) {
		// Sets both timeouts, so 30 seconds becomes 30000 ms for each; zero or less means neither
		// is passed on.
		fConnectTimeoutMs = timeoutSeconds * 1000;
		fSocketTimeoutMs = timeoutSeconds * 1000;
	}
	
	public void setConnectTimeoutMillisecs(int timeoutMs) {
		fConnectTimeoutMs = timeoutMs;
	}
	
	@GlideScriptable
	public void setSocketTimeoutMillisecs(int timeoutMs) {
		fSocketTimeoutMs = timeoutMs;
	}
	
	public void setUseCompression(boolean b) {
		fUseCompression = b;
	}
	
	public void setRedirectSupported(boolean b) {
		fRedirectSupported = b;
	}
	
	public void setMaxRedirects(int max) {
		fMaxRedirects = max;
	}

}
