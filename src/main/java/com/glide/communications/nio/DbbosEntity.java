/*
 * Presents a body held in a DiskBackedBufferedOutputStream as an HTTP entity. Chunking, content
 * type, encoding and the streaming flag come from the wrapped entity, and the length comes from
 * the buffer's byte count. Both getContent and writeTo read the body by asking the buffer for an
 * input stream.
 */
package com.glide.communications.nio;

import com.glide.communications.DiskBackedBufferedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;

class DbbosEntity extends AbstractHttpEntity
{
    //
    // PRIVATE VARIABLES
    //
    
    private final HttpEntity fWrappedEntity;
    
    private final DiskBackedBufferedOutputStream fDbbos;
    
    private final int fContentLength;
    
    //
    // PUBLIC CONSTRUCTORS
    //
    
    /**
     * @param wrapped -- wrapped httpentity to get info (except for stream)
     * @param dbbos -- stream content
     */
    public DbbosEntity(HttpEntity wrapped, DiskBackedBufferedOutputStream dbbos)
    {
        fWrappedEntity = wrapped;
        fDbbos = dbbos;
        // The length is fixed here, so bytes written to the buffer after construction are not
        // counted.
        fContentLength = fDbbos.getCount();
    }
    
    //
    // PUBLIC METHODS
    //
    
    @Override public boolean isChunked() { return fWrappedEntity.isChunked(); }
    @Override public long getContentLength() { return fContentLength; }
    @Override public Header getContentType() { return fWrappedEntity.getContentType(); }
    @Override public Header getContentEncoding() { return fWrappedEntity.getContentEncoding(); }
    
    @Override 
    public InputStream getContent() throws IOException { return fDbbos.getInputStream(); }
    
    /**
     * Always true, whatever the wrapped entity reports.
     */
    @Override public boolean isRepeatable() { return true; }
    @Override public boolean isStreaming() { return fWrappedEntity.isStreaming(); }
    
    @Override 
    public void writeTo(final OutputStream outStream) throws IOException
    {
        Args.notNull(outStream, "Output stream");
        
        // Try-with-resources closes the input stream taken from the buffer even if copying fails;
        // the output stream is left open for the caller.
        try (InputStream inStream = getContent())
        {
            IOUtils.copyLarge(inStream, outStream, new byte[4096]);
        }
    }
}
