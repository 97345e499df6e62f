package com.glide.communications;

import com.glide.outbound_http_log.DirectHTTPLogEvent;
import com.glide.script.api.GlideScriptable;
import com.glide.util.CompressionUtil;
import com.glide.util.ICharsetConstants;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 
 * This class provides methods to make a HTTP request to server.
 * It supports the HTTP methods GET, POST, PUT, PATCH and DELETE, several headers and a request content
 *
 */
@GlideScriptable(name="GlideHTTPRequest")
public class HTTPRequest extends HTTPClient implements ICharsetConstants, IHTTPRequest
{
    private Map<String, String> fHeaders = new HashMap<String, String>();
    private Map<String, String> fParameters = new LinkedHashMap<String, String>();
    private boolean fAcceptGZIP;
    private boolean fSendGZIP;
    private boolean fCompressForStreaming; // marks that input stream should be compressed
    protected String fContentType;
    private long fContentLength;
    private String fUserName;
    private String fPassword;
    private String fCookie;
    private String fConnectionType;
    private boolean fAllowHttpClientToNotifyWatcher;
    private boolean fContentChunked;
    private boolean fUseStrict;
    
    /**
     * Create a HTTPRequest using the specified URL
     * 
     * @param httpURL URL of the request
     */
    public HTTPRequest(URL httpURL) {
        this(httpURL.toExternalForm());
    }
    
    /**
     * Create a HTTPRequest using the specified URL String
     * 
     * @param httpURL URL of the request
     */
    @GlideScriptable
    public HTTPRequest(String httpURL)
    {
        getParams().setAuthenticationPreemptive(true);
        setURL(httpURL);
    }//Constructor
   
    /**
     * Creates and sends a GET request and returns the HTTPResponse
     * 
     * @return the HTTPResponse or null if no response
     * @see HTTPResponse
     */
    @Override
    @GlideScriptable
    public HTTPResponse get()
    {
        GetMethod m = new GetMethod(getURLWithParams());
        return send(m);
    }//Method

    /**
     * Creates and sends a POST request with the given content and returns the
     * HTTPResponse.  
     * 
     * <p>Please note that the Content-Type header should explicitly be set to the correct
     * type of the data if you are POSTing character data, the best type to use is
     * "application/xml".  Without knowing the correct type, the server may not
     * correctly interpret the contents of the request.  For cases where no data will be
     * posted to the server, you should call {@link #setContentType(String)} with the value "".
     * This ensures that the request is sent without a Content-Type header.
     * 
     * @return the HTTPResponse or null if no response
     * @param content --data to be posted. If null a zero length string is posted
     * @see HTTPResponse
     */
    @Override
    @GlideScriptable
    public HTTPResponse post(String content)
    {
        PostMethod m = new PostMethod(getURLWithParams());
        setRequestContent(m, content);
        return send(m);
    }//Method
    
    /**
     * Creates and sends a PUT request with the given content and returns the
     * HTTPResponse. 
     * 
     * <p>Please note that the Content-Type header should explicitly be set to the correct
     * type of the data if you are PUTing character data, the best type to use is
     * "application/xml".  Without knowing the correct type, the server may not
     * correctly interpret the contents of the request.  For cases where no data will be
     * posted to the server, you should call {@link #setContentType(String)} with the value "".
     * This ensures that the request is sent without a Content-Type header.
     * 
     * @return the HTTPResponse or null if no response
     * @param content --data to be posted. If null a zero length string is posted
     * @see HTTPResponse
     */
    @Override
    @GlideScriptable
    public HTTPResponse put(String content) {
        PutMethod m = new PutMethod(getURLWithParams());
        setRequestContent(m, content);
        return send(m);
     }
    
    /**
     * Creates and sends a PUT request with the given content and returns the
     * HTTPResponse. 
     *
     * @return the HTTPResponse or null if no response
     * @param stream     --data to be posted as stream
     * @see  HTTPResponse
     */
    @Override
    public HTTPResponse put(InputStream stream)
    {
        PutMethod m = new PutMethod(getURLWithParams());
        setContentChunkedForStreaming(m);
        setCompressionForStreaming(m);
        setInputStreamRequestEntity(m,stream);
        return send(m);
    }
    
    /**
     * Creates and sends a DELETE request with the given content and returns the
     * HTTPResponse. 
     *
     * @return the HTTPResponse or null if no response
     * @param stream     --data to be posted as stream
     * @see  HTTPResponse
     */
    @Override
    public HTTPResponse del(InputStream stream) {
        DeleteMethod m = new DeleteMethod(getURLWithParams());
        setContentChunkedForStreaming(m);
        setInputStreamRequestEntity(m,stream);
        return send(m);
    }
    
    /**
     * Creates and sends a PATCH request with the given content and returns the
     * HTTPResponse. 
     * 
     * <p>Please note that the Content-Type header should explicitly be set to the correct
     * type of the data if you are PATCHing character data, the best type to use is
     * "application/json".  Without knowing the correct type, the server may not
     * correctly interpret the contents of the request.  For cases where no data will be
     * posted to the server, you should call {@link #setContentType(String)} with the value "".
     * This ensures that the request is sent without a Content-Type header.
     * 
     * @return the HTTPResponse or null if no response
     * @param content --data to be patched. If null a zero length string is patched
     * @see HTTPResponse
     */
    @Override
    @GlideScriptable
    public HTTPResponse patch(String content) {
        PatchMethod m = new PatchMethod( getURLWithParams() );
        setRequestContent( m, content );
        return send( m );
     }
    
    /**
     * Creates and sends a PATCH request with the given content and returns the
     * HTTPResponse. 
     * 
     * @param stream --data to be patched as stream
     * @return the HTTPResponse or null if no response
     */
    @Override
    public HTTPResponse patch(InputStream stream) {
        PatchMethod m = new PatchMethod( getURLWithParams() );
        setContentChunkedForStreaming(m);
        setInputStreamRequestEntity(m,stream);
        return send( m );
    }
    
    protected void setInputStreamRequestEntity(EntityEnclosingMethod m, InputStream stream) { 
        if(fContentLength>0){
            if(fUseStrict){
                m.setRequestEntity(new StrictInputStreamRequestEntity(stream,fContentLength,fContentType));
            }else{
                m.setRequestEntity(new InputStreamRequestEntity(stream,fContentLength,fContentType));
            }
        }else {
            m.setRequestEntity(new InputStreamRequestEntity(stream,fContentType));
        }
        setEntityForCompression(m);
    }
    
    protected void setEntityForCompression(EntityEnclosingMethod m) {
        if(fCompressForStreaming) {
            m.setRequestEntity(new GzipDelegatingRequestEntity(m.getRequestEntity()));
            fCompressForStreaming = false;
        }
    }
    
    /**
     * Creates and sends a DELETE request and returns the HTTPResponse.
     * 
     * Unlike other methods, this one never sends a request body. 
     * 
     * You should only use del() when making requests where no request
     * body is required.
     * 
     * 
     * @return the HTTPResponse or null if no response
     * @see HTTPResponse
     */
    @Override
    @GlideScriptable
    public HTTPResponse del()
    {
        return del("");
    }
    
    /**
     * Creates and sends a DELETE request with content and returns the
     * HTTPResponse. 
     * 
     * Unlike other methods, this one sends no request body when you call
     * it with a null or empty content value. Otherwise, it sends the content
     * together with a Content-Length header.
     * 
     * If your request doesn't have a request body, then you should instead
     * use the del() method. 
     * 
     * <p>Please note that the Content-Type header should explicitly be set to the correct
     * type of the data if you are DELETEing character data, the best type to use is
     * "application/xml".  Without knowing the correct type, the server may not
     * correctly interpret the contents of the request.  For cases where no data will be
     * posted to the server, you should call {@link #setContentType(String)} with the value "".
     * This ensures that the request is sent without a Content-Type header.
     * 
     * @return the HTTPResponse or null if no response
     * @param content --the request body, may be null or empty
     * @see HTTPResponse
     */
    @Override
    public HTTPResponse del(String content)
    {
        DeleteMethod m = new DeleteMethod(getURLWithParams());
        if(content != null && !content.isEmpty()) {
            setRequestContent(m, content);
        }
        return send(m);
    }//Method

    /**
     * Creates and sends a DELETE request with content and returns the
     * HTTPResponse. 
     * 
     * This behaves the same as del(String): when called with a null or
     * empty content value no request body is sent, otherwise the content
     * is sent together with a Content-Length header.
     * 
     * <p>Please note that the Content-Type header should explicitly be set to the correct
     * type of the data if you are DELETEing character data, the best type to use is
     * "application/xml".  Without knowing the correct type, the server may not
     * correctly interpret the contents of the request.  For cases where no data will be
     * posted to the server, you should call {@link #setContentType(String)} with the value "".
     * This ensures that the request is sent without a Content-Type header.
     * 
     * @param content  the data for the delete request
     * @return the HTTPResponse or null if no response.  
     * @see #del(String)
     * @see #del()
     */
    public HTTPResponse delete(String content) {
        if(content != null && content.length() != 0) {
            DeleteMethod m = new DeleteMethod(getURLWithParams());
            setRequestContent(m, content);
            return send(m);
        }else {
            return del();
        }
    }
    
    /**
     * 
     * Sends the HTTP request. The response will be null if there was an error
     * sending the request.
     * 
     * @param m HTTPMethod to send as the request
     * @return HTTPResponse or null if an error occurred
     */
    
    protected HTTPResponse send(HttpMethod m) 
    {
        HTTPResponse rr = null;
        String errorMessage = null;
        URI uri = null;
        try {
            uri = m.getURI();
            setHeaders(m);
            executeMethod(m);
            rr = new HTTPResponse(m);
        }
        catch (Exception e) {
        	errorMessage = e.getMessage();
        	final IHTTPCustomError error = new HTTPCustomError.Builder(e,m.isRequestSent()).setUri(uri).build();
            setError(error.getCode(), error.getMessage());
            return null;
        }
        catch(Error er) {
        	errorMessage = er.getMessage();
            setError(er);
            throw er;
        }
        finally {
            if (m != null) {
                m.releaseConnection();
            }
            notifyWatcher(m,errorMessage,rr,uri,null);
        }
        return rr;
    }
    
    public StreamReader invoke(String content) {
        PostMethod m = new PostMethod(getURLWithParams());
        setRequestContent(m, content);
        return invoke(m);
    }
    
    private StreamReader invoke(HttpMethod m) {
        StreamReader sr = null;
        String errorMessage = null;
        URI uri = null;
        try {
            uri = m.getURI();
            setHeaders(m);
            executeMethod(m);
            if(!m.isRequestSent())
                return null;
            sr = new StreamReader(m);
        }
        catch (Exception e) {
        	errorMessage = e.getMessage();
            setError(e);
            return null;
        }
        finally {
            if (m != null) {
                m.releaseConnection();
            }
            notifyWatcher(m,errorMessage,null,uri,sr);
        }
        return sr;
    }
    
	private void notifyWatcher(HttpMethod m, String errorMsg, HTTPResponse response, URI uri, StreamReader reader) {
	    if(getHTTPEventWatcher()!=null){
	        notifyWatcher(new DirectHTTPLogEvent.Builder()
	                .logLevel(getHTTPLogLevel())
	                .httpMethod(m)
	                .uri(uri)
	                .responseTime(getResponseTime())
	                .error(errorMsg)
	                .httpResponse(response)
	                .streamReader(reader)
	                .build());
	    }
	}
    
    /**
     * This method will stream the data in the given inputstream to the URL specified.
     * 
     * make sure you set Content-Type
     * 
     * @param stream --data to be posted as stream
     * @return the HTTPResponse or null if no response
     */
    @Override
    public HTTPResponse post(InputStream stream) 
    {
        PostMethod m = new PostMethod(getURLWithParams());
        setContentChunkedForStreaming(m);
        setCompressionForStreaming(m);
        setInputStreamRequestEntity(m,stream);
        return send(m);
    }//Method

    protected void setCompressionForStreaming(HttpMethod method) {
        if(fSendGZIP && fContentChunked) {
            method.setRequestHeader("Content-Encoding", "gzip");
            fUseStrict = false; // if compressing the length of inputstream is not deterministic
            fCompressForStreaming=true;
        }
        
    }
    /**
     * 
     * Sends a POST request to the specified URL with the specified parameters.
     * The parameters are specified using a Map where the keys contain the names of the
     * parameters and the values contain the values of the parameters.
     * 
     * @param parms a Map containing the request arguments
     * @return the HTTPResponse or null if no response
     * @see HTTPResponse
     */
    
    public HTTPResponse post(Map<String,Object> parms)
    {
        PostMethod m = new PostMethod(getURLWithParams());
        
        Iterator<Entry<String, Object>> i = parms.entrySet().iterator();
        while (i.hasNext()) {
            Entry<String, Object> entry = i.next();
            String key = entry.getKey();
            String value = StringUtil.subNil((String)entry.getValue(), "");
            m.addParameter(key, value);
        }
      
        return send(m);
    }//Send Parameters
    
    /**
     * Adds a new HTTPRequest header. This information will be included in all of the next
     * requests.
     *  
     * @param name -- the name of the header field
     * @param value -- the value of the header field 
     */
    @Override
    @GlideScriptable
    public void addHeader(String name, String value)
    {
        fHeaders.put(name, value);

    }//Set Header
    
    /**
     * Adds a new HTTPRequest parameter. These parameters will be included in all of the next
     * requests.
     * 
     * This method adds the parameter without URL encoding it.  If you want the
     * name and value to be URL encoded, use addParameter(name, value, true).
     * 
     * @param name -- the name of the parameter being added 
     * @param value -- the value of the parameter 
     */
    @Override
    @GlideScriptable
    public void addParameter(String name, String value) {
        this.addParameter(name, value, false);
    }//addParameter
    
    /**
     * Adds a new HTTPRequest parameter. These parameters will be included in all of the next
     * requests.
     * 
     * This method allows you to pass in the name and value un-encoded strings, and still
     * have them encoded in the request.  If you pass in true for the boolean needsEncoding,
     * then the name and value parameters will be encoded before they are sent within your
     * request.
     * 
     * @param name -- the name of the parameter being added 
     * @param value -- the value of the parameter 
     * @param needsEncoding -- if true, then name and value will be URL encoded
     */
    @Override
    @GlideScriptable
    public void addParameter(String name, String value, boolean needsEncoding)
    {
        if (needsEncoding) {
            name = StringUtil.urlEncode(name);
            value = StringUtil.urlEncode(value);
        }
        
        fParameters.put(name, value);
    }//addParameter
    
    /**
     * This routine will check if there are any request parameters
     * @return true if there are request parameters (these are appended
     * to the URL)
     */
    private boolean hasParameters()
    {
        return !fParameters.isEmpty();
    }//hasParameters

    /**
     * Returns the String url with any parameter appended
     * @return url + params
     */
    protected String getURLWithParams()
    {
        if (!hasParameters())
            return getURL();
        else
            return getURL() + "?" + getEncodedParameters();
    }//getURLWithParams
    
    /**
     * This method will return a string representation of the parameters
     * Parameters are kept in the order they were added
     * @return a string representation of the parameter names and values
     */
    private String getEncodedParameters()
    {
        StringBuffer sb = new StringBuffer();
        for (Entry<String, String> param : fParameters.entrySet()) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(param.getKey() + "=" + param.getValue());
        }
        return sb.toString(); 
    }//getEncodedParameters
    
    /**
     * This routine will add the passed in string as the request content
     * 
     * If fSendGZIP is true the content is compressed before sending and the header is
     * set to "Content-Encoding", "gzip"
     * 
     * The header Content-Length is set to the length of the encoded content.
     * 
     * @param m-- the method to use to send the request
     * @param content -- the content of the request
     */
    private void setRequestContent(EntityEnclosingMethod m, String content) 
    {
        byte[] bytesOut = null;
        
        if (content == null)
            content = "";
        
        try {
            bytesOut = content.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.error("Unable to encode request content using charset UTF-8", e);
            return;
        }
        
        if (fSendGZIP)
            bytesOut = zipIt(m, bytesOut);
        
        m.setRequestHeader("Content-Length", String.valueOf(bytesOut.length));
        m.setRequestEntity(new ByteArrayRequestEntity(bytesOut));
        
    }//setRequestContent
    
            
    /**
     * This routine will add the passed in string as the request content
     * 
     * If fSendGZIP is true the content is compressed before sending and the header is
     * set to "Content-Encoding", "gzip"
     * 
     * @param builder-- the request builder to encode the request entity to.
     * @param content -- the content of the request
     */
    private void setRequestContent(RequestBuilder builder, String content) 
    {
        byte[] bytesOut = null;
        
        if (content == null)
            content = "";
        
        try {
            bytesOut = content.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.error("Unable to encode request content using charset UTF-8", e);
            return;
        }
        
        if (fSendGZIP)
            bytesOut = zipIt(builder, bytesOut);
        
        builder.setEntity(new ByteArrayEntity(bytesOut));
        
    }//setRequestContent

    /**
     * This routine will set all of the HTTP headers
     * 
     * The "ContentType" header is only sent if this class member is set to a non-empty
     * value.
     * 
     * A credential object is only created if a userid has been set on this HTTPRequest.
     * If the user publishes a flow that uses this to authenticate with a web server that
     * uses HTTPAuth, it will attempt to send the Authorization header so that the request
     * can be handled.
     *
     * 
     * @param m -- the method to set the headers for
     */
    protected void setHeaders(HttpMethod m) {
        
        //set content type
        if (StringUtil.notNil(fContentType))
            m.setRequestHeader("Content-Type", fContentType);
        
        //set cookies
        if (fCookie != null)
            m.setRequestHeader("Cookie", fCookie);
        
        //set credentials if this request uses HTTPAuth
        if (this.fUserName != null) {
            HttpState state = getState();
            state.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.fUserName, this.fPassword));
        }
        
        //set connection type
        if (fConnectionType != null)
            m.setRequestHeader("Connection", fConnectionType);
        
        //set gzip requesting
        if (fAcceptGZIP)
            m.setRequestHeader("Accept-Encoding", "gzip");
        
        //set additional headers
        setAdditionalHeaders(m);
        
    }//setHeaders
    /**
     * This routine will set all of the HTTP headers
     * 
     * The "ContentType" header is only sent if this class member is set to a non-empty
     * value.
     * 
     * No credentials are set on the builder.
     *
     * 
     * @param builder -- the request builder to set the headers for
     */
    protected void setHeaders(RequestBuilder builder) {
        
        //set content type
        if (StringUtil.notNil(fContentType))
            builder.setHeader("Content-Type", fContentType);
        
        //set cookies
        if (fCookie != null)
            builder.setHeader("Cookie", fCookie);
        
        //set connection type
        if (fConnectionType != null)
            builder.setHeader("Connection", fConnectionType);
        
        //set gzip requesting
        if (fAcceptGZIP)
            builder.setHeader("Accept-Encoding", "gzip");
        
        //set additional headers
        setAdditionalHeaders(builder);
        
    }//setHeaders
    
    /**
     * This routine will set the additional headers, that were added with the
     * addHeader method, on the RequestBuilder
     * @param builder -- request builder to set the additional headers onto
     */
    private void setAdditionalHeaders(RequestBuilder builder)
    {
        Entry<String, String> header;
        for (Iterator<Entry<String,String>> i = fHeaders.entrySet().iterator(); i.hasNext();){
            header = i.next();
            builder.setHeader(header.getKey(), header.getValue());
        }
    }//setAdditionalHeaders
    
    /**
     * This routine will set the additional headers, that were added with the
     * addHeader method, on the HttpMethod
     * @param m -- method to set the additional headers onto
     */
    private void setAdditionalHeaders(HttpMethod m) 
    {
        Entry<String, String> header;
        for (Iterator<Entry<String,String>> i = fHeaders.entrySet().iterator(); i.hasNext();){
            header = i.next();
            m.setRequestHeader(header.getKey(), header.getValue());
        }
    }//setAdditionalHeaders

    /**
     * This will compress the request content before it is sent
     * 
     * @param m -- the method to set the Content-Encoding header on
     * @param bytesOut -- the data to compress
     * @return bytesOut -- the compressed data
     */
    private byte[] zipIt(EntityEnclosingMethod m, byte[] bytesOut) 
    {
        m.setRequestHeader("Content-Encoding", "gzip");
        //compress the data
        bytesOut = CompressionUtil.compress(bytesOut);
        return bytesOut;
    }//zipIt

    /**
     * This will compress the request content before it is sent
     * 
     * @param builder -- the request builder to set the Content-Encoding header on
     * @param bytesOut -- the data to compress
     * @return bytesOut -- the compressed data
     */
    private byte[] zipIt(RequestBuilder builder, byte[] bytesOut) 
    {
        builder.setHeader("Content-Encoding", "gzip");
        //compress the data
        bytesOut = CompressionUtil.compress(bytesOut);
        return bytesOut;
    }//zipIt
    
    protected void setContentChunkedForStreaming(EntityEnclosingMethod m){
        if(fContentChunked) {
            m.setContentChunked(true);
        }
    }

    /**
     * This routine is provided to allow the caller to set the UserName and 
     * Password information for basic authentication.
     * 
     * @param userName -- the userName to be used
     * @param password -- the password to be used
     */
    @Override
    @GlideScriptable
    public void setBasicAuth(String userName, String password)
    {
        this.fUserName = userName;
        this.fPassword = password;
    }//setBasicAuth

    @Override
    @GlideScriptable
    public void setContentType(String type) { fContentType = type; }
    
    public void setConnectionType(String connection){ fConnectionType = connection; }
    
    public void setUseGZip(boolean b) { fSendGZIP = b; }
    public void setAcceptGZIP(boolean b) { fAcceptGZIP = b; }
    @Override
    public void setCookie(String cookie) { fCookie = cookie; }

    @Override
    public Map getHeaders(){ return fHeaders; }
    @Override
    public void setContentLength(long len) {
        fContentLength = len;
    }
    @Override
    protected boolean shouldHttpClientNotifyWatcher() {
        return fAllowHttpClientToNotifyWatcher;
    }
    @Override
    public void enableContentChunked() {
        fContentChunked = true;
    }
    
    @Override
    public void useStrictContentLength(boolean useStrict) {
        fUseStrict = useStrict;
    }
    
    public RequestBuilder buildHttpUriGetRequest() {
        RequestBuilder builder = RequestBuilder.get().setUri(getURLWithParams());
        setHeaders(builder);
        return builder;
    }
    
    public RequestBuilder buildHttpUriEntityEnclosingRequest(String method, String content) {
        RequestBuilder builder = RequestBuilder.create(method.toUpperCase()).setUri(getURLWithParams());
        setRequestContent(builder, content);
        setHeaders(builder);
        return builder;
    }
    
    public RequestBuilder buildHttpUriEntityEnclosingRequest(String method) {
        RequestBuilder builder = RequestBuilder.create(method.toUpperCase()).setUri(getURLWithParams());
        setHeaders(builder);
        return builder;
    }
}
