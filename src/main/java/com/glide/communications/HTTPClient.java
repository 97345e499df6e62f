/*
 * Subclasses the Apache Commons HttpClient so that each instance takes its proxy, NTLM, timeout,
 * cookie and protocol settings from Glide properties when built, then wraps every request with URI
 * checks, call-chain tracking, timing, log events and outbound-usage reports. Requests flow from
 * executeMethod, which may first try cookies cached per user, into doExecute, which runs the
 * library call and then follows 301/302/307 responses through handleRedirection, which calls
 * doExecute again. Static fields such as listeners, watchers, the tracker, the protocol registry
 * and the URI checkers are shared by every instance and set through static setters. Per-instance
 * fields hold the last status, response time, redirect count and error state.
 */
package com.glide.communications;

import com.glide.communications.events.HTTPEvent;
import com.glide.communications.events.IHTTPEventWatcher;
import com.glide.outbound_http_log.DirectHTTPLogEvent;
import com.glide.outbound_http_log.HTTPLogLevel;
import com.glide.outbound_tracking.IOutboundUsageEventWatcher;
import com.glide.outbound_tracking.RequestUri;
import com.glide.script.api.GlideScriptable;
import com.glide.tracking.call_chain.CallChainSource;
import com.glide.tracking.call_chain.ICallChainTracker;
import com.glide.tracking.call_chain.NoOpCallChainTracker;
import com.glide.util.BoundedIntProperty;
import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.HTTPUtil;
import com.glide.util.IProperties;
import com.glide.util.IURIChecker;
import com.glide.util.Log;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

@GlideScriptable(name = "GlideHTTPClient")
public class HTTPClient extends HttpClient implements IProperties, IHTTPConstants {
	
	private static final String PROTOCOL_REGISTRY_CLASS = "com.glide.sys.security.HTTPProtocolProfileRegistry";
	
	private static String logPrefix = HTTPClient.class.getSimpleName() +": ";
	
	private final boolean fLogRedirect = GlideProperties.getBoolean("glide.http.log_redirect");
	private boolean fFollowRedirect = true;
	/**
	 * Read once when the class loads; fMaxRedirects copies it at construction, so changing this
	 * static later affects only clients built afterwards.
	 */
	public static int MAX_HTTP_REDIRECTS = GlideProperties.getInt("glide.http.max_redirects");
	public final boolean fRedirectsWithAuth = GlideProperties.getBoolean("glide.http.redirect_with_auth");
	public static final GlideProperty HONOR_REDIRECT = new GlideProperty("glide.http.honor.follow.redirect", true);

	
	private String fURL;
	private String fErrorMessage;
	private String fErrorBody;
	private int fRedirectCount;
	/**
	 * Compared against fRedirectCount in handleRedirection; with a value of 3, the fourth
	 * consecutive redirect gets a 400 in place of being followed.
	 */
	private int fMaxRedirects = MAX_HTTP_REDIRECTS;
	/**
	 * Zero means no error; haveError(HttpMethod) stores 3 for a 401, 5 for a 500 and 1 for other
	 * failures.
	 */
	private int fError;

	private long fResponseTime;
	private int fLastStatus;
	protected boolean fQuiet;
	private boolean fOutboundUsageWatcherDisabled;
	public static final GlideProperty LOG_DEBUG = new GlideProperty("glide.http.log_debug");
	private HTTPLogLevel fHTTPLogLevel;
	
	private IHttpCookieCache fHttpCookieCache;
	
	// Notified before and after each HTTP call
	private static IHTTPListener fListener;

	// Receives HTTP log events
	private static IHTTPEventWatcher fEventWatcher;
	
	// Listens for HTTP call notifications to register outbound usage
	private static IOutboundUsageEventWatcher fOutboundUsageWatcher;
	
	/**
	 * Starts as a no-op so getTracker can call record without a null check until setSourceTracker
	 * installs another tracker.
	 */
	private static ICallChainTracker fSourceTracker = new NoOpCallChainTracker();
	private static IProtocolRegistry fCustomProtocolRegistry;

	/**
	 * Each construction re-reads the properties in initialize and re-registers the protocols
	 * globally, so property changes apply to new clients only.
	 */
	@GlideScriptable
	public HTTPClient() {
		super(HTTPConnectionManager.getInstance());
		initialize();
	}
	
	public void setHttpCookieCache(IHttpCookieCache cookieCache) {
	    fHttpCookieCache = cookieCache;
	}
	
	public static void setHTTPListener(IHTTPListener listener) {
		fListener = listener;
	}
	
	public static void setHTTPEventWatcher(IHTTPEventWatcher watcher) {
		fEventWatcher = watcher;
	}
	
	public static void setOutboundUsageWatcher(IOutboundUsageEventWatcher outboundUsageWatcher) {
		fOutboundUsageWatcher = outboundUsageWatcher;
	}
	
	public static void setSourceTracker(ICallChainTracker tracker) {
		fSourceTracker = tracker;
	}
	
	public static void setCustomProtocolRegistry(IProtocolRegistry customProtocolRegistry) {
		fCustomProtocolRegistry = customProtocolRegistry;
	}
	
	private void initialize() {
		setupDefaultProxy();
		
		// Socket and connection timeouts come from bounded properties that fall back to the
		// defaults below and are held between TIMEOUT_MIN_MS and TIMEOUT_MAX_MS.
		int socket_timeout = new BoundedIntProperty("glide.http.timeout", TIMEOUT_DEFAULT_MS, TIMEOUT_MIN_MS, TIMEOUT_MAX_MS).getInt();
		int connection_timeout = new BoundedIntProperty("glide.http.connection_timeout", CONNECTION_TIMEOUT_DEFAULT_MS, TIMEOUT_MIN_MS, TIMEOUT_MAX_MS).getInt();

		setHttpTimeout(socket_timeout, connection_timeout);

		// A fresh state must be in place before the credential setup below, because both methods
		// write proxy credentials into getState().
		setState(new HttpState());
		setupDefaultProxyUsernamePassword();
		// Runs after the plain proxy credentials, and both use AuthScope.ANY, so when an NT user
		// name is configured the NTCredentials replace the username/password pair.
		setupDefaultNTLM();
		
		getParams().setCookiePolicy("compatibility");
		getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);

		registerProtocols();
	}

    /**
     * A missing socket factory class throws ClassNotFoundException, which ends the sequence
     * quietly and skips the registrations after it. Any other exception, including an
     * InvocationTargetException from the registry's load, is only logged as a warning.
     */
    public static void registerProtocols() {
        try {
            registerProtocol("https", "com.glide.communications.GlideSSLProtocolSocketFactory", 443);
            registerProtocol("http", "com.glide.communications.GlideHttpProtocolSocketFactory", 80);

            registerOtherProtocols();
            registerInstanceDBProtocols();
        } catch (ClassNotFoundException e) {
            // Thrown by registerProtocol if the given class is not available.
        } catch (Exception e) {
            Log.warn("Exception registering protocols, " + e);
        }
    }

	/**
	 * Loads the protocol profile registry through reflection. Re-entrant calls
	 * on the same thread are skipped.
	 */
    private static void registerInstanceDBProtocols() throws Exception {
        Boolean checker = fRecursionChecker.get();
        if (checker == Boolean.TRUE) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StringBuilder stackTrace = new StringBuilder();
            for (StackTraceElement traceElement : trace){ 
                stackTrace.append("\n \tat " + traceElement);
            }
            Log.debugNoBroadcast(String.format("Detected recursion in HTTPClient.registerInstanceDBProtocols() on Thread %s -- Skipping. \nStackTrace: %s", 
                    Thread.currentThread(), stackTrace.toString()));
            return;
        }
        try {
            // The flag is set before load runs and cleared in finally, so an exception from load
            // cannot leave this thread skipping every later call.
            fRecursionChecker.set(Boolean.TRUE);
            if (LOG_DEBUG.isTrue())
                Log.debugNoBroadcast(String.format("HTTPClient.registerInstanceDBProtocols() starting on Thread %s.", 
                        Thread.currentThread()));
            Class<?> klazz = Class.forName(PROTOCOL_REGISTRY_CLASS);
            Method loadMethod = klazz.getMethod("load");
            // Passing null invokes load as a static method; an exception thrown inside load
            // arrives wrapped in InvocationTargetException.
            loadMethod.invoke(null);
            if (LOG_DEBUG.isTrue())
                Log.debugNoBroadcast(String.format("HTTPClient.registerInstanceDBProtocols() ended on Thread %s.", 
                        Thread.currentThread()));
        } finally {
            fRecursionChecker.set(Boolean.FALSE);
        }
    }
	   
	private static void registerOtherProtocols() throws Exception {
		if (fCustomProtocolRegistry != null) {
			fCustomProtocolRegistry.load();
		}
	}
	
	/**
	 * Holds only the Boolean.TRUE or Boolean.FALSE constants, which is why the identity comparison
	 * above is enough.
	 */
	private static final ThreadLocal<Boolean> fRecursionChecker = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Register the given protocol with HttpClient using a generic ProtocolSocketFactory implementation.
	 *
	 * @throws InstantiationException  if given class cannot be instantiated
	 * @throws IllegalAccessException  if the constructor of the given class is not accessible
	 * @throws ClassNotFoundException  if given class cannot be found
	 */
	public static void registerProtocol(String protocol, String socketFactoryClass, int port)
		throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> klazz = Class.forName(socketFactoryClass);
		ProtocolSocketFactory sFactory = (ProtocolSocketFactory) klazz.newInstance();
		Protocol easyhttps = new Protocol(protocol, sFactory, port);
		// Protocol.registerProtocol writes to the library's global registry, so the last factory
		// registered under a scheme name replaces any earlier one for every client.
		Protocol.registerProtocol(protocol, easyhttps);
	}
    
	@GlideScriptable
	public void setBasicAuth(String userName, String password) {
		// A nil user name leaves both the preemptive flag and any existing credentials unchanged;
		// handleRedirection turns preemptive auth off again before following a redirect.
		if (!StringUtil.nil(userName)) {
			getParams().setAuthenticationPreemptive(true);
			
			getState().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(userName, password));
		}
	}

	static final int TIMEOUT_DEFAULT_MS = 175000;
	static final int CONNECTION_TIMEOUT_DEFAULT_MS = 10000;
	static final int TIMEOUT_MIN_MS = 5000;
	static final int TIMEOUT_MAX_MS = 1800000;

	@GlideScriptable
	public void setHttpTimeout(int timeout) {
		setHttpTimeout(timeout, timeout);
	}

	/**
	 * Set socket and connection timeouts
	 *
	 * @see org.apache.commons.httpclient.params.HttpMethodParams#SO_TIMEOUT
	 */
	public void setHttpTimeout(int socket_timeout, int connection_timeout) {
		// The connection timeout is set on the connection manager given to the constructor, not on
		// this client's params, so any client sharing that manager sees the new value.
		getHttpConnectionManager().getParams().setConnectionTimeout(connection_timeout);
		getParams().setSoTimeout(socket_timeout);
	}
	
	/**
	 * <p>
	 * Set the timeout in milliseconds until a connection is established.
	 * </p>
	 * @param milliseconds - millisecond timeout to wait for each connection
	 */
	public void setHttpConnectTimeoutMillisecs(int milliseconds){
		getHttpConnectionManager().getParams().setConnectionTimeout(milliseconds);
	}
	
	/**
	 * Sets the socket timeout or SO_TIMEOUT in milliseconds
	 * @param milliseconds - wait this long for the socket read to complete
	 */
	public void setHttpSocketTimeoutMillisecs(int milliseconds){
		getParams().setSoTimeout(milliseconds);
	}
	
	@GlideScriptable
	public void setupProxy(String host, String port) {
		// An empty port falls back to 80; a non-numeric port throws NumberFormatException from
		// parseInt.
		int p = StringUtil.nil(port) ? 80 : Integer.parseInt(port);

		setupProxy(host, p);
	}

	public void setupProxy(String host, int port) {
		if (!StringUtil.nil(host)) {
			logDebug("setting up default http proxy %s:%d", host, port);
			host = getAcceptableHostname(host);
			
			getHostConfiguration().setProxyHost(new ProxyHost(host, port));
		}
	}

	public void setupProxy(ProxyHostConfig config) {
		if (config == null ||!config.useProxy()) {
			return;
		}
		setupProxy(config.getProxyHost(), config.getProxyPort());

		if (StringUtil.notNil(config.getProxyUser()) && StringUtil.notNil(config.getProxyPass())) {
			setupProxyUsernamePassword(config.getProxyUser(), config.getProxyPass());
		}
	}

	protected boolean isHostBypassProxy(String hostAddress){
		
		String host = getAcceptableHostname(hostAddress);
		String bypassList = GlideProperties.get("glide.http.proxy_bypass_list");
		// A null host or an unset list means the proxy is always used.
		if(host == null || bypassList == null)
			return false;
		// Apply pattern matching for each bypass host configuration
		String[] list = bypassList.split(";");
		// Entries are separated by ';' and matched one by one; a pattern that HTTPUtil rejects
		// with IllegalArgumentException is logged and skipped so the remaining entries are still
		// tried.
		for(String pattern: list){
			try {
				if(HTTPUtil.hostAddressMatch(host, pattern)){
					logDebug("Match bypass proxy list, host: %s, bypass pattern: %s",host, pattern);
					return true;
				}
			} catch (IllegalArgumentException e) {
				Log.warn(e);
			}
		}
		return false;
	}
	
	private String getAcceptableHostname(String host) {
		if (host != null) {
			if (host.startsWith("http://"))
				host = host.substring(7);
			if (host.startsWith("https://"))
				host = host.substring(8);
		}
		return host;
	}

	protected void setupDefaultProxyUsernamePassword() {

		String proxyUserName = GlideProperties.get("glide.http.proxy_username");
		String proxyPassword = GlideProperties.get("glide.http.proxy_password");
		
		setupProxyUsernamePassword(proxyUserName, proxyPassword);
	}

	public void setupProxyUsernamePassword(String proxyUserName, String proxyPassword){ 
		// Only a non-nil user name stores credentials; a nil password is passed through as is.
		if (!StringUtil.nil(proxyUserName)) {
			getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUserName, proxyPassword));
		}
	}
	
	protected void setupDefaultNTLM() {

		String ntUserName = GlideProperties.get("glide.http.proxy_ntusername");
		String ntPassword = GlideProperties.get("glide.http.proxy_ntpassword");
		String ntHost = GlideProperties.get("glide.http.proxy_nthost");
		String ntDomain = GlideProperties.get("glide.http.proxy_ntdomain");

		setupNTLM(ntUserName, ntPassword, ntHost, ntDomain);
	}

	public void setupNTLM(String ntUserName, String ntPassword, String ntHost, String ntDomain){
		if (!StringUtil.nil(ntUserName)) {
			Log.info(logPrefix + "setting up NTLM credential.");
			NTCredentials ntCred = new NTCredentials(ntUserName, ntPassword, ntHost, ntDomain);
			getState().setProxyCredentials(AuthScope.ANY, ntCred);
		}		
	}
	protected void setupDefaultProxy() {

		String host = GlideProperties.get("glide.http.proxy_host");
		int port = GlideProperties.getInt("glide.http.proxy_port", 80);

		setupProxy(host, port);
	}

	public void setURL(String url) {
		fURL = url;
	}

	public String getURL() {
		return fURL;
	}

	@Deprecated
	public static void setURIChecker(IURIChecker checker) {
		addURIChecker(checker);
	}
	
	/**
	 * URI checkers can be stacked with this call.
	 */
	public static void addURIChecker(IURIChecker checker) {
		// Null is ignored; there is no duplicate check, so a checker added twice stays in the list
		// twice.
		if (checker != null) {
			fURICheckers.add(checker);
		}
	}

	/**
	 * Static and shared by all clients; validateURI hands the whole list to HTTPUtil for every
	 * request and redirect.
	 */
	private static List<IURIChecker> fURICheckers = new ArrayList<IURIChecker>();
	
	@GlideScriptable
	public int executeMethod(HttpMethod method) throws IOException,HttpException {
		
		// Only turning redirects off is pushed onto the method, and only while the honor property
		// is true.
		if(!fFollowRedirect && HONOR_REDIRECT.isTrue())
			method.setFollowRedirects(fFollowRedirect);
		
		if (fHttpCookieCache == null)
		    return doExecute(method);

		HttpState httpState = getState();
		String userName = extractUserName(httpState);
		// The cookie cache applies only when basic credentials hold a user name, because the cache
		// key is built from it.
		if (StringUtil.nil(userName))
		    return doExecute(method);
		
		String key = fHttpCookieCache.calculateKey(method, userName); 
		HttpState tmpState = createCredentiallessHttpState(key);
		if (tmpState != null) {
		    // The cached-cookie attempt runs without the basic credentials; only a 401 or 403
		    // counts as failure and causes a retry with full credentials.
		    int statusCode = doExecute(method, tmpState);
            logDebug("Http method executed using cached cookie (status code = %d)", statusCode);
		    if (isUserAuthorized(statusCode)) {
		        fHttpCookieCache.saveCookies(key, tmpState.getCookies());
		        return statusCode;
		    }

		    // Frees the connection from the failed attempt before the same method object is
		    // executed again.
		    method.releaseConnection();
		}

		int statusCode = doExecute(method);
        logDebug("Http method executed using basic auth credentials (status code = %d)", statusCode);
		// On success the cookies from the credentialed state are cached for the next call; a 401
		// or 403 drops the key so stale cookies are not tried again.
		if (isUserAuthorized(statusCode)) {
            fHttpCookieCache.saveCookies(key, httpState.getCookies());
		} else {
		    fHttpCookieCache.removeCookies(key);
		}
		return statusCode;
	}

	private boolean isUserAuthorized(int statusCode) {
	    return statusCode != HttpStatus.SC_UNAUTHORIZED && statusCode != HttpStatus.SC_FORBIDDEN;
	}

	private String extractUserName(HttpState state) {
	    if (state == null)
	        return null;
	    Credentials credentials = state.getCredentials(AuthScope.ANY);
	    // Only UsernamePasswordCredentials registered for AuthScope.ANY yield a name; other
	    // credential types return null.
	    return (credentials != null && credentials instanceof UsernamePasswordCredentials) ?
	            ((UsernamePasswordCredentials) credentials).getUserName() : null;
	}

	private HttpState createCredentiallessHttpState(String key) {
	    if (fHttpCookieCache == null)
	        return null;
	    
	    Cookie[] cookies = fHttpCookieCache.getCookies(key);
	    // Returns null when nothing is cached, which makes executeMethod go straight to the
	    // credentialed request.
	    if (cookies == null || cookies.length == 0)
	        return null;
	    
	    HttpState state = new HttpState();
	    state.addCookies(cookies);
        // Reuse proxy authentication, if available.
        Credentials proxyCred = getState().getProxyCredentials(AuthScope.ANY);
        if (proxyCred != null)
            state.setProxyCredentials(AuthScope.ANY, proxyCred);
	    return state;
	}

	int doExecute(HttpMethod method) throws IOException, HttpException {
	    return doExecute(method, null);
	}

	/**
	 * A null state makes the library use this client's own state. Listener calls, URI validation,
	 * tracking and notifications all run again for each redirect, since handleRedirection calls
	 * back into this method.
	 */
	int doExecute(HttpMethod method, HttpState state) throws IOException, HttpException {
        if (fListener != null) {
            fListener.notify(method, true);
		}
        
		String instanceId = fInstanceID.getValue();
		if (StringUtil.notNil(instanceId)) {
			// Adds an integration-source header carrying the instance_id property when it is set.
			method.setRequestHeader("X-SNC-INTEGRATION-SOURCE", instanceId);
		}
		
		URI uri = method.getURI();
		logDebug("sending request to %s", uri.toString());
		logHeaderInformation(method);
		
		StopWatch timer = new StopWatch();
		String errorMessage = null;
		// The tracker returned by record is closed when this block ends, so the recorded "http"
		// source covers validation and execution.
		try (ICallChainTracker ignored = getTracker()){
		    validateURI(uri);
			// Commons-level redirects are turned off so that only handleRedirection follows them,
			// using HTTPUtil's URI builder.
			if (fRedirectsWithAuth){
				method.setFollowRedirects(false);
			}
			if(isHostBypassProxy(method.getURI().getHost()))
				fLastStatus  = executeMethod(new HostConfiguration(), method, state);
			else
			    fLastStatus = executeMethod(null, method, state);
		} catch (Exception e){
			errorMessage = e.getMessage();
			// Rethrown unchanged after its message is kept for the log event; on an exception
			// fLastStatus keeps its previous value.
			throw e;
		} finally {
			// Runs on both success and failure, so every attempt is timed and reported to the
			// event and outbound watchers.
			fResponseTime = timer.getTime();
			
			if(shouldHttpClientNotifyWatcher()) {
				notifyWatcher(new DirectHTTPLogEvent.Builder()
						.logLevel(getHTTPLogLevel())
						.httpMethod(method)
						.uri(uri)
						.responseTime(fResponseTime)
						.error(errorMessage)
						.build());
			}
			
			notifyOutboundWatcher(uri);
		}
        
		logDebug("receive response in %d milliseconds.", fResponseTime);
        // Reached only after a normal return, so the after-call notification is skipped when
        // execution throws.
        if (fListener != null) {
            fListener.notify(method, false);
        }
        
		try {
			// Only 301, 302 and 307 are followed; any other status, including 303, is returned
			// unchanged.
			if (fLastStatus == 301 || fLastStatus == 302 || fLastStatus == 307) {
				fLastStatus = handleRedirection(method, state, fLastStatus);
			}
		} finally {
			// The count rises on the way down the redirect chain and is reset as each level
			// returns, so every new top-level request starts at zero.
			fRedirectCount = 0;
		}

		return fLastStatus;
	}

	public static void validateURI(URI uri) {
		HTTPUtil.validateURI(fURICheckers, uri);
	}

	public static void validateURI(java.net.URI uri) {
		HTTPUtil.validateURI(fURICheckers, uri);
	}

	public long getResponseTime() {
		return fResponseTime;
	}

	private ICallChainTracker getTracker() {
		CallChainSource event = CallChainSource.Builder.forSource("http").build();
		return fSourceTracker.record(event);
	}

	protected boolean shouldHttpClientNotifyWatcher(){
		return fEventWatcher != null;
	}
	
	protected void notifyWatcher(HTTPEvent event){
		if(fEventWatcher != null)
			fEventWatcher.watch(event);
	}
	
	protected void notifyOutboundWatcher(URI uri) {
		// Skipped when no watcher is installed or when disableOutboundWatcher was called on this
		// instance.
		if(fOutboundUsageWatcher != null && !fOutboundUsageWatcherDisabled) {
			fOutboundUsageWatcher.watch(RequestUri.buildFromURI(uri));
		}
	}
	
	protected void disableOutboundWatcher() {
		fOutboundUsageWatcherDisabled = true;
	}
	
	/**
	 * Follows a 301/302/307 response to its location, up to the configured
	 * redirect limit. When redirects with auth are enabled, the new URI is
	 * built by HTTPUtil.buildRedirectUriWithAuth.
	 */
	
	protected int handleRedirection(HttpMethod method, HttpState state, int status) throws URIException, IOException, HttpException {
		// Checked again here because a method may still report a redirect status even with
		// following turned off.
		if (!fFollowRedirect) {
			return status;
		}

		fRedirectCount++;
		if (fRedirectCount > fMaxRedirects) {
			Log.error("Maximum URL redirection limit " + fMaxRedirects
					+ " exceeded, stopping");
			return HttpStatus.SC_BAD_REQUEST;
		}

		Header locationHeader = method.getResponseHeader("location");
		URI uri;
		
		if(fRedirectsWithAuth) {
			uri = HTTPUtil.buildRedirectUriWithAuth(method, locationHeader, getParams());
			// A null URI from HTTPUtil ends redirect handling and returns the original 3xx status
			// to the caller.
			if(uri==null) {
				return status;
			}
		}else {
			// A redirect without a location header is reported as 400, not as the original status.
			if (locationHeader == null) {
				Log.error("HTTPClient got " + status + " but no 'location' header");
				return HttpStatus.SC_BAD_REQUEST;
			}
			
			String redirectLocation = locationHeader.getValue();
			
			if (fLogRedirect) {
				String mURL = method.getURI().toString();
				Log.info("HTTP " + status + ", Location: " + mURL + ", Redirecting: "+ redirectLocation);
			}
			uri = new URI(redirectLocation, false);
		}
		
		// After the first hop, credentials are sent only if the new target asks for them.
		getParams().setAuthenticationPreemptive(false);
		method.setURI(uri);

		// Release any held resources for this method before executing it again
		method.releaseConnection();
		return doExecute(method, state);
	}

	public void setMaxRedirects(int maxRedirects) {
		fMaxRedirects = maxRedirects;
	}

	@GlideScriptable
	public void setFollowRedirect(boolean b) {
		fFollowRedirect = b;
	}

	public boolean getFollowRedirect() {
		return fFollowRedirect;
	}

	protected boolean haveError(HttpMethod m) {
		int statusCode = m.getStatusCode();
		// Only 200 counts as success, so statuses such as 201 or 204 are also recorded as errors.
		if (statusCode == HttpStatus.SC_OK) {
			return false;
		}

		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			setError(3,"Method failed: (" + getURL() + ") with code: " + statusCode+ " - Invalid username/password combo");
		} else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			setError(5, "Method failed: (" + getURL()
					+ ") with code: " + statusCode + " - SOAP Fault");
		} else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
			setError(1, "Request timeout: " + statusCode);
		} else {
			setError(1, "Method failed: (" + getURL()
					+ ") with code: " + statusCode);
		}
		
		try{
			// A failure to read the body is logged, but the method still returns true with the
			// error code already set.
			setErrorBody(m.getResponseBodyAsString());
		} catch (IOException e){
			Log.warn("Exception while reading response body" + e.getMessage());
		}

		return true;
	}

	protected void setError(int errorCode, String msg) {
		fError = errorCode;
		fErrorMessage = msg;
		// setQuiet(true) stops the warning, while the code and message are still stored.
		if (!fQuiet) {
			Log.warn(msg);
		}
	}

	protected void setErrorBody(String errorBody){
		fErrorBody = errorBody;
	}
	
	protected void clearError() {
		fError = 0;
		fErrorMessage = null;
	}

	protected void setErrorMesssage(String prefix, Exception e) {
		fErrorMessage = prefix + ": " + e.getMessage();
		// Stores code 1 without logging, unlike setError(int, String).
		fError = 1;
	}

	protected void setError(Throwable t) {
		// HTTPCustomError derives the code and message from the throwable and the current fURL;
		// the stack is logged only while the debug property is on.
		IHTTPCustomError error = new HTTPCustomError.Builder(t, true)
										.setUri(fURL)
										.build();
		setError(error.getCode(), error.getMessage());
		logDebug(t);
	}
	
	public int getLastStatus() {
		return fLastStatus;
	}

	public int getError() {
		return fError;
	}

	public String getErrorBody() {
		return fErrorBody;
	}
	
	public boolean isBadAuth() {
		// Code 3 is what haveError(HttpMethod) stores for a 401.
		return fError > 0 && fError == 3;
	}

	public boolean haveError() {
		return fError > 0;
	}

	@GlideScriptable
	public String getErrorMessage() {
		return fErrorMessage;
	}

	public void setQuiet(boolean quiet) {
		fQuiet = quiet;
	}
	
	/**
	 * The format string is applied only when debug logging is on, but arguments such as
	 * uri.toString() are still evaluated at each call.
	 */
	private void logDebug(String format, Object...arguments ) {
		if (LOG_DEBUG.isTrue())
			Log.debug(logPrefix + String.format(format, arguments));
	}
	
	private void logDebug(Throwable t){
		if (LOG_DEBUG.isTrue())
			Log.warn(t);
	}
	
	private void logHeaderInformation(HttpMethod poster){
		
		if (LOG_DEBUG.isTrue()){
			Log.debug("Header information for outgoing Request: ");
			Header[] headers = poster.getRequestHeaders();
			StringBuilder sb = new StringBuilder();
			for (Header header : headers){
				// skip the Authorization header
				if (header.getName().equalsIgnoreCase("Authorization"))
					continue;
				else
					sb.append("Header Name: "+ header.getName() + " Value: " + header.getValue());
			}
			Log.debug(sb.toString());
		}
	}
	
	public static IHTTPEventWatcher getHTTPEventWatcher() {
		return fEventWatcher;
	}

	@GlideScriptable
	public void setLogLevel(String logLevelStr) {
		// The mapped level is passed unchanged into each DirectHTTPLogEvent; until it is set, the
		// level is null.
		setHTTPLogLevel(HTTPLogLevel.get(logLevelStr));
	}
	
	public void setHTTPLogLevel(HTTPLogLevel logLevel) {
		fHTTPLogLevel = logLevel;
	}
	
	public HTTPLogLevel getHTTPLogLevel() {
		return fHTTPLogLevel;
	}
	
	protected IOutboundUsageEventWatcher getOutboundUsageWatcher() {
		return fOutboundUsageWatcher;
	}
	
	/**
	 * Read on every request in doExecute, so a change to the property applies to the next call.
	 */
	private static final GlideProperty fInstanceID = new GlideProperty("instance_id");
	
}
