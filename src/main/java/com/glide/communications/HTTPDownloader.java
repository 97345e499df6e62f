/*
 * Downloads a URL with GET and hands the response to a pluggable Writer. download() builds and
 * checks the URL, runs the request through the inherited HTTPRequest methods, and lets the writer
 * consume the response under the configured size-limit flag. downloadUrl() also sends headers,
 * turns the size limit off and returns an HTTPResponse wrapper. Both paths record failures with
 * setError, which getLastError reads back.
 */
package com.glide.communications;

import com.glide.io.HTTPFileWriter;
import com.glide.io.StreamMonitor;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.methods.GetMethod;

public class HTTPDownloader extends HTTPRequest {
	/**
	 * The writer receives the executed GetMethod and reads its body from it; the boolean that
	 * writeResponse returns becomes download()'s result.
	 */
	public interface Writer {
	    public void setStreamProgressListener(StreamMonitor.ProgressListener progressListener);
	    public boolean writeResponse(GetMethod method);
	    public void setFileSizeLimit(boolean limit);
	}
	
	private URL fUrl;
	private final Writer fWriter;
	/**
	 * Defaults to true, and only download() passes it on to the writer.
	 */
	private boolean fFileSizeLimit = true;
	
	public HTTPDownloader(String url, Writer writer) {
		super(url);
		fWriter = writer;
	}

	public Writer getWriter() {
		return fWriter;
	}

	public String getLastError() {
		return getErrorMessage();
	}

    /**
     * Sets whether a file size limit applies.
	 * @param fileSizeLimit
	 */
	public void setFileSizeLimit(boolean fileSizeLimit) {
		fFileSizeLimit = fileSizeLimit;
	}

    public boolean download() {
        // fUrl has to be set here, before executeRequest runs, because executeRequest reads it to
        // build its error message.
        fUrl = buildUrl(getURLWithParams());
        if (fUrl == null || fWriter == null)
        	return false;

        // Create a method instance
        GetMethod getMethod = new GetMethod(fUrl.toString());

        // The connection is released on failure too, so that it goes back to the connection
        // manager.
        if (!executeRequest(getMethod)) {
        	getMethod.releaseConnection();
        	return false;
        }

        fWriter.setFileSizeLimit(fFileSizeLimit);
        boolean success = fWriter.writeResponse(getMethod);
        
        // Release the connection
        getMethod.releaseConnection();
        return success;
    }

	private boolean executeRequest(GetMethod getMethod) {
		// An IOException is recorded as an error from the exception itself.
		int statusCode = 0;
        try {
			statusCode = executeMethod(getMethod);
		} catch (IOException e) {
			e.printStackTrace();
			setError(e);
			return false;
		}
        if (statusCode != 200) {
        	String url = fUrl.toString();
        	if (StringUtil.notNil(fUrl.getUserInfo()))
        		url = url.replace(fUrl.getUserInfo(), "***:***");
        	
            String lastError = "Method failed: (" + url + ") " + getMethod.getStatusLine() + " with code: " + statusCode;
            setError(statusCode, lastError);
            Log.error(lastError);
        	return false;
        }
        return true;
	}

    /**
     * Returns null for a malformed URL, and download() then reports failure.
     */
    private URL buildUrl(String url) {
        try {
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

    public HTTPResponse downloadUrl() {
    	HTTPResponse rr = null;
    	GetMethod m = new GetMethod(getURLWithParams());
    	
    	try {
    		setHeaders(m);
    		// A non-200 status leaves rr null, and an exception also returns null. Both cases
    		// record an error, so a caller must read the error to tell them apart.
    		int statusCode = executeMethod(m);
			if (statusCode != 200) {
				String url = getURLWithParams();
				// Mask credentials embedded in the URL
				URL parsedUrl = buildUrl(url);
				if (parsedUrl != null && StringUtil.notNil(parsedUrl.getUserInfo()))
					url = url.replace(parsedUrl.getUserInfo(), "***:***");
				String lastError = "Method failed: (" + url + ") " + m.getStatusLine() + " with code: " + statusCode;
				setError(statusCode, lastError);
				if (!fQuiet) 
					Log.error(lastError);
			}
			else {
				// The size limit is always off here, whatever setFileSizeLimit was given, and the
				// boolean that writeResponse returns is not checked before the response is
				// wrapped.
				fWriter.setFileSizeLimit(false);
				fWriter.writeResponse(m);
				rr = new HTTPResponse(m);
			}
		} catch (Exception e) {
			setError(e);
			return null;
		} finally {
			if (m != null)
				m.releaseConnection();
		}
		return rr;
    }
    
    /**
     * Manual run that downloads a sample archive to a local file path.
     */
    public static void main(String[] args) {
    	HTTPDownloader downloader = new HTTPDownloader("http://downloads.example/glide/distribution/builds/agent/agent.win.zip", new HTTPFileWriter("c:\\tmp\\a.zip"));
    	downloader.download();
	}

}
