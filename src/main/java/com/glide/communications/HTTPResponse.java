package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.httpclient.Header;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;

/**
 * Wraps an executed HttpMethod and copies its body once, during construction, into a disk-backed
 * buffer. That buffer backs every later body read.
 */
@GlideScriptable(name = "GlideHTTPResponse")
public class HTTPResponse implements IHTTPConstants, IHTTPResponse 
{
    private static final int INPUT_BUFFER_SIZE = 64 * 1024;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the in-memory threshold given to the disk-backed buffer.
     * INPUT_BUFFER_SIZE is 64 * 1024 = 65,536 bytes.
     */
    private static final int IN_MEMORY_THRESHOLD_BUFFER_SIZE = 5 * 1024 * 1024;
    private static final String TEMP_FILE_PREFIX = HTTPResponse.class.getSimpleName();

    private org.apache.commons.httpclient.HttpMethod fMethod;
    private String fBody;
    private String fErrorMessage;
    private int fError;
    private boolean fStreamAccessed;
    private DiskBackedBufferedOutputStream fCopiedResponseStream;
    private int fResponseLength;

    public HTTPResponse(org.apache.commons.httpclient.HttpMethod method) 
    {
        fMethod = method;
        // The body is copied before the custom error check, so reads never depend on the method's
        // own stream afterwards.
        readResponseStream();
        
        // check for custom response errors
        HTTPCustomResponseError.extractErrorFromStatusCode(method.getStatusCode(), method.getPath())
                               .ifPresent(this::setError);
    }

    private void readResponseStream()
    {
        try
        {
            // Some responses do not have bodies associated with them (204, for example) -- ensure the stream isn't null
            InputStream responseStream = getHttpMethod().getResponseBodyAsStream();
            if (responseStream != null)
            {
                fCopiedResponseStream = new DiskBackedBufferedOutputStream(INPUT_BUFFER_SIZE, 
                                                                           IN_MEMORY_THRESHOLD_BUFFER_SIZE, 
                                                                           TEMP_FILE_PREFIX, IHTTPConstants.TEMP_FILE_SUFFIX);
                IOUtils.copyLarge(responseStream, fCopiedResponseStream);
                // reports a write that failed to reach the buffer's temp file
                fCopiedResponseStream.flush();
                // kept here: the copy's count goes back to 0 once its input stream is read
                fResponseLength = fCopiedResponseStream.getCount();
            }
        }
        catch (IOException e) 
        {
            // A failed copy is an error of the response. If the buffer was already created it
            // stays set, holds whatever bytes were copied before the failure and counts them.
            Log.debug("HTTPResponse: IOException reading response stream: [" + e.getMessage() + "]");
            if (fCopiedResponseStream != null)
                fResponseLength = fCopiedResponseStream.getCount();
            setError(new HTTPCustomError.Builder(e, true).build());
        }
    }

    @GlideScriptable
	@Override
    public org.apache.commons.httpclient.HttpMethod getHttpMethod()
    {
        return fMethod;
    }

    @GlideScriptable
    @Override
	public int getStatusCode() 
    {
        return getHttpMethod().getStatusCode();
    }

    @GlideScriptable
    @Override
	public String getHeader(String name)
    {
        // Matching ignores case and stops at the first hit. Returns null when no header matches.
        for (Header h : getHttpMethod().getResponseHeaders())
        {
            if (h.getName().equalsIgnoreCase(name))
                return h.getValue();
        }

        return null;
    }

    @GlideScriptable
    @Override
	public Map getHeaders()
    {
        // Keyed by the exact header name. Repeated names keep only the last value, so use
        // getAllHeaders or getCookies for multi-valued headers.
        Map map = new HashMap();
        Header[] headers = getHttpMethod().getResponseHeaders();

        for (int i = 0; i < headers.length; i++)
        {
            Header h = headers[i];
            map.put(h.getName(), h.getValue());
        }

        return map;
    }

    @GlideScriptable
    @Override
	public List<IHTTPHeader> getAllHeaders()
    {
        List<IHTTPHeader> list = new ArrayList<>();
        Header[] headers = getHttpMethod().getResponseHeaders();

        for (int i = 0; i < headers.length; i++)
        {
            Header h = headers[i];
            list.add(new HTTPHeader(h.getName(), h.getValue()));
        }

        return list;
    }

    @GlideScriptable
    @Override
	public List<String> getCookies() {
        // Every Set-Cookie value in header order. The list is immutable and empty when there are
        // none.
        ImmutableList.Builder<String> builder = ImmutableList.builder();

        for (Header h : getHttpMethod().getResponseHeaders()) {
            if (SET_COOKIE.equalsIgnoreCase(h.getName())) {
                builder.add(h.getValue());
            }
        }

        return builder.build();
    }

    @GlideScriptable
    @Override
	public String getBody() 
    {
    	// The body is decoded lazily on the first call and cached (an empty body too). Once
    	// getBodyAsStream has handed out the raw stream it cannot be rebuilt, so null is returned.
    	if (fBody == null)
    	{
    		// if getBodyAsStream() has already consumed the stream, return null
    		if (fStreamAccessed)
    			return null;

    		extractBody();
    	}

    	return fBody;
    }

    /**
     * Returns the response body data as an InputStream
     *
     * @return InputStream
     */
    @Override
	public InputStream getBodyAsStream() throws IOException
    {
        // Null when the response had no body stream.
        if (fCopiedResponseStream == null)
        {
            return null;
        }

        // After getBody, each call builds a fresh UTF-8 stream from the decoded text. For gzip
        // responses those bytes differ from the raw body.
        if (fBody != null)
        {
            return new ReaderInputStream(new StringReader(fBody), Charsets.UTF_8);
        }
        else if (fStreamAccessed)
        {
            throw new IOException("Response stream has already been processed and cannot be processed again");
        }
        else
        {
            // The auto-closing stream is handed out only once. A later call throws, and getBody
            // returns null.
            fStreamAccessed = true;
            return fCopiedResponseStream.getAutoClosingInputStream();
        }
    }

    /**
     * Get an InputStream that can be read many times.
     * Do not close the underlying input stream until all readers are no longer in use.
     */
    public InputStream getBodyAsRepeatableStream() throws IOException
    {
        // Unlike getBodyAsStream, this does not set fStreamAccessed, so getBody still works
        // afterwards.
        return fCopiedResponseStream != null ? fCopiedResponseStream.getInputStream() : null;
    }

    @GlideScriptable
	@Override
    public boolean haveError()
    {
        // Only a custom error from setError sets fError. A code of 0 or below means no error.
        return fError > 0;
    }

    @GlideScriptable
	@Override
    public int getErrorCode() 
    {
        return fError;
    }

    @GlideScriptable
	@Override
    public String getErrorMessage() 
    {
        return fErrorMessage;
    }

    private void extractBody()
    {
        // Some responses do not have bodies associated with them (204, for example)
        // -- ensure the stream isn't null
    	if (fCopiedResponseStream == null)
            return;

        String body = null;
        try
        {
        	// The stream is marked consumed before reading, so a failed extraction is never
        	// retried and getBody keeps returning null.
        	fStreamAccessed = true;
            InputStream is = fCopiedResponseStream.getAutoClosingInputStream();
            Header encoding = getHttpMethod().getResponseHeader(CONTENT_ENCODING);
            
            if (is != null)
            {
            	// "gzip" is matched anywhere in Content-Encoding. Any other body is decoded as
            	// UTF-8, whatever charset the response declares.
            	if (encoding != null && encoding.getValue().indexOf(GZIP) >= 0)
            		body = StringUtil.unzip(is).toString();
            	else
            	{
                    StringWriter writer = new StringWriter(INPUT_BUFFER_SIZE);
                    IOUtils.copy(is, writer, Charsets.UTF_8.displayName());
                    body = writer.toString();
            	}
            }
        }
        catch (Exception e)
        {
            // Any exception leaves fBody null.
            Log.debug("HTTPResponse: Exception while extracting body: [" + e.getMessage() + "]");
        }

        fBody = body;
    }

    private void setError(IHTTPCustomError error)
    {
        fError = error.getCode();
        fErrorMessage = error.getMessage();
    }

	@Override
	public int getResponseLength()
	{
		if (fCopiedResponseStream != null)
		{
			// Bytes copied from the raw response, which for gzip is the compressed length, not the
			// decoded body length.
			return fResponseLength;
		}

		//return 0 in case there is no response stream
		return 0;
	}
}
