package com.glide.communications.nio;

import com.glide.communications.DiskBackedBufferedOutputStream;
import com.glide.util.GlideProperties;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.ContentTooLongException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

/**
 * Allows us to intercept the entity instead of just using nio's BasicAsyncResponseConsumer
 */
@SuppressWarnings("resource")
class AsyncResponseConsumer extends AbstractAsyncResponseConsumer<HttpResponse>
{
    /**
     * If the response file size is less than this, no disk is used (just memory)
     */
    public static final String GLIDE_HTTPASYNC_RESPONSEFILE_BYTES = "glide.http.async.responsefile_bytes";
    
    private volatile HttpResponse fResponse;
    
    private volatile HttpEntity fEntity;
    
    private volatile DiskBackedBufferedOutputStream fDbbos;
    
    /**
     * Read once when the class loads; a later change to the property only applies after a restart.
     * Content below this size stays in memory.
     */
    private static final int IN_MEMORY_THRESHOLD = GlideProperties
            .getInt(GLIDE_HTTPASYNC_RESPONSEFILE_BYTES, 1048576); // 1M default
    
    private static final int MAX_BUFFER_SIZE = 32 * 1024; // Cap the buffer at 32K
    
    @SuppressWarnings("null")
    private volatile int fBufferSize;
    
    private static final String TEMP_FILE_SUFFIX = "tmp";
    private static final String TEMP_FILE_PREFIX = QueueProducerHttpClient.class.getSimpleName();
    
    @Override
    protected void onResponseReceived(HttpResponse response) throws IOException
    {
        final HttpResponse response2 = response;
        this.fResponse = response2;
    }
    
    /**
     * Records the entity and sizes the read buffer: the content length, capped at 32K, or 32K if the
     * length is not positive. Rejects content longer than {@code Integer.MAX_VALUE}.
     */
    @Override
    protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) throws IOException
    {
        final HttpEntity entity2 = entity;
        this.fEntity = entity2;
        long len = entity.getContentLength();

        if (len > Integer.MAX_VALUE) {
			throw new ContentTooLongException(String.format("Entity content is too long: %,d", len));
		}
        if (len > 0) {
			// Worked sizes: a Content-Length of 5000 gives a 5000-byte buffer, and 100000 gives
			// 32768. An unknown length (-1) or 0 also gives 32768.
			fBufferSize = (int) Math.min(len, MAX_BUFFER_SIZE);
		} else {
			fBufferSize = MAX_BUFFER_SIZE;
		}
        
        DiskBackedBufferedOutputStream dbbos = new DiskBackedBufferedOutputStream(fBufferSize, IN_MEMORY_THRESHOLD, TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        fDbbos = dbbos;
    }
    
    @Override
    protected void onContentReceived(ContentDecoder decoder, IOControl ioctrl) throws IOException
    {
        int bytesReceived;
        // A fresh heap buffer is allocated on every callback, sized from onEntityEnclosed.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(fBufferSize);
        // Stops at end of stream (-1) or when the decoder has nothing more right now (0).
        // Remaining content arrives in a later callback.
        while (((bytesReceived = decoder.read(byteBuffer)) != -1) && (0 != bytesReceived))
        {
            // The backing array is used from offset 0, which holds because clear() resets the
            // position after each write.
            fDbbos.write(byteBuffer.array(), 0, bytesReceived);
            byteBuffer.clear();
        }
    }
    
    @Override
    protected void releaseResources()
    {
        // Drops references so the consumer holds no response state once released.
        fResponse = null;
        fEntity = null;
        if (fDbbos != null) {
			fDbbos.close();
			fDbbos = null;
		}
    }
    
    @Override
    protected HttpResponse buildResult(HttpContext context) throws IOException
    {
        // A response without a body is returned unchanged.
        if (fEntity != null && fDbbos != null)
        {
            // The entity keeps the original headers, its content comes from the buffered stream
            DbbosEntity diskBackedCopy = new DbbosEntity(fEntity, fDbbos); 
            fResponse.setEntity(diskBackedCopy);
        }

        return fResponse;
    }
}
