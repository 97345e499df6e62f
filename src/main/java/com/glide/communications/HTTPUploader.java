/*
 * Sends a multipart POST to the request URL, where each queued input stream becomes a file part
 * and each body parameter becomes a UTF-8 string part. Callers construct it, queue streams with
 * addInputStream, optionally set a progress listener or replace the parameters, then call upload.
 * upload reads the stream list and the parameter map at that moment, so all inputs must be in
 * place first. It wraps the built entity in a counting entity driven by a StreamMonitor sized from
 * the declared stream lengths, and hands the method to send from HTTPRequest.
 */
package com.glide.communications;

import com.glide.collections.StringMap;
import com.glide.io.StreamMonitor;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HTTPUploader extends HTTPRequest
{
    /**
     * Streams queued by addInputStream, in call order; their parts come first in the multipart
     * body.
     */
    private List<WrappedInputStream> fWrappedStreams = Lists.newArrayList();
    /**
     * Name/value pairs sent as string parts. The map given to the constructor or setParameters is
     * kept as given, so later changes to it show up in the next upload.
     */
    private Map<String, String> fRequestBodyParams = Maps.newHashMap();
    /**
     * Null until setStreamProgressListener is called; it is handed to the StreamMonitor as it
     * stands.
     */
    private StreamMonitor.ProgressListener fStreamProgressListener;
    
    public HTTPUploader(String url)
    {
        super(url);
    }

    public HTTPUploader(String url, Map<String, String> params) {
        super(url);
        // A null map keeps the empty default, so buildMultipartRequestEntity can still size its
        // array from it.
        if (params != null)
        {
        	fRequestBodyParams = params;
        }
    }

    public void setStreamProgressListener(StreamMonitor.ProgressListener streamProgressListener)
    {
    	fStreamProgressListener = streamProgressListener;
    }

    /**
     * length is the declared byte count. It feeds both the part source and the monitor total, and
     * nothing here checks it against the bytes the stream actually yields.
     */
    public void addInputStream(InputStream is, String fileName, String contentType, long length) {
        fWrappedStreams.add(new WrappedInputStream(is, fileName, contentType, length));
    }

    public void setParameters(StringMap params)
    {
        fRequestBodyParams = params;
    }

    public HTTPResponse upload() {
        PostMethod method = new PostMethod(getURLWithParams());

        // Build multipart request entity and wrap it with a counting entity
        MultipartRequestEntity multiPartRequestObj;
        try
        {
            multiPartRequestObj = buildMultipartRequestEntity(method.getParams());
        }
        catch (IOException e)
        {
            // A failure while building the parts is recorded through setError, and null is
            // returned instead of a response, so callers must check for null.
            setError(e);

            return null;
        }
        // Bytes written through the counting entity are reported to a monitor whose total is the
        // sum of the declared stream lengths.
        CountingMultipartRequestEntity reqEntity = new CountingMultipartRequestEntity(multiPartRequestObj, buildStreamMonitor());

        method.setRequestEntity(reqEntity);
        return send(method);

    }

    /**
     * Build a multipart request entity that contains the wrapped input stream and name/value pairs parameters
     */
    private MultipartRequestEntity buildMultipartRequestEntity(HttpMethodParams methodParams) throws IOException
    {
        // There is one slot per stream plus one per parameter, and i runs on through both loops.
        // With two streams and three params, parts 0-1 are files and parts 2-4 are strings.
        Part[] parts = new Part[fWrappedStreams.size() + fRequestBodyParams.size()];
        int i = 0;
        
        for (WrappedInputStream wrappedStream: fWrappedStreams) 
        {
            /*
             * The size of the input stream must be known in advance in order to support this
             * functionality.  This is because we must calculate the content length for each 
             * of the multiparts we fold into one POST.
             */
            long streamLength = wrappedStream.getLength();
            
            // The stream's name serves both as the part source's file name and as the part name.
            InputStreamPartSource partSource = new InputStreamPartSource(wrappedStream.getInputStream(), streamLength, wrappedStream.getName());
            parts[i++] = new FilePart(wrappedStream.getName(),
                                      partSource,
                                      wrappedStream.getContentType(),
                                      null /*charset of the part, only relevant for text*/);
        }
        
        // Parameter parts follow the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> entry : fRequestBodyParams.entrySet()) 
        {
            parts[i++] = new StringPart(entry.getKey(), StringUtil.subNil(entry.getValue(), ""), Charsets.UTF_8.name());
        }
        
        return new MultipartRequestEntity(parts, methodParams);
    }
    
    /**
     * Build a stream monitor for the total length of the wrapped input streams.
     */
    private StreamMonitor buildStreamMonitor()
    {
    	// Only stream lengths count here, not string parts or multipart framing. Streams of 1000
    	// and 2500 bytes give a total of 3500 whatever parameters are set.
    	long streamLength = 0;
    	
    	for (WrappedInputStream wrappedStream : fWrappedStreams)
    	{
    		streamLength += wrappedStream.getLength();
    	}
    	
        return new StreamMonitor(streamLength, fStreamProgressListener);
    }

    /**
     * Holds a queued stream with its part name, content type and declared length until upload
     * builds the parts.
     */
    private static class WrappedInputStream
    {
        private InputStream fInputStream;
        private String fName;
        private String fContentType;
        private long fLength;

        WrappedInputStream(InputStream inputStream, String name, String contentType, long length)
        {
            fInputStream = inputStream;
            fName = name;
            fContentType = contentType;
            fLength = length;
        }
        
        public InputStream getInputStream()
        {
            return fInputStream;
        }

        public String getName()
        {
            return fName;
        }

        public String getContentType()
        {
            return fContentType;
        }

        public long getLength()
        {
            return fLength;
        }
    }
}
