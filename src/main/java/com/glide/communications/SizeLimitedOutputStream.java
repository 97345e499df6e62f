package com.glide.communications;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A wrapper around another OutputStream to allow limiting the maximum
 * number of bytes written to that OutputStream.
 */
public class SizeLimitedOutputStream extends OutputStream
{

    /** Underlying OutputStream */
    private final OutputStream fOutputStream;
    
    /** Byte Limit */
    private final long fLimit;
    
    /** Current count of bytes successfully written to the wrapped OutputStream */
    private long fBytesWritten;

    /**
     * Constructor
     * @param outputStream OutputStream to wrap
     * @param limit Limit of bytes to constrain output to
     */
    public SizeLimitedOutputStream(OutputStream outputStream, long limit)
    {
        this.fOutputStream = outputStream;
        this.fLimit = limit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException
    {
        if (!canWrite(1))
            throw new ByteLimitExceededException(fLimit, 1);
        fOutputStream.write(b);
        fBytesWritten++;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (!canWrite(len))
            throw new ByteLimitExceededException(fLimit, len);
        fOutputStream.write(b, off, len);
        fBytesWritten += len;
    }
    
    /**
     * Checks if we are able to perform a write operation of the specified size without
     * violating the limit specified in the constructor.
     * @param byteCount Number of bytes to check
     * @return True if performing a write operation on the specified number
     * of bytes would not cause the stream to exceed its limit, otherwise false
     */
    public boolean canWrite(int byteCount)
    {
        return ((fLimit >= 0) && ((fBytesWritten+byteCount) <= fLimit));
    }
    /**
     * {@inheritDoc}
     */
    public void close() throws IOException
    {
        fOutputStream.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException
    {
        fOutputStream.flush();
    }

    /**
     * Thrown when too many bytes are written to a given OutputStream.
     */
    public static class ByteLimitExceededException extends IOException
    {

        private long fLimit;
        private int fExtra;
        
        private static final String MESSAGE = "Failed to write beyond the specified limit of %d bytes (%d extra bytes)";
        
        ByteLimitExceededException(long limit, int extra)
        {
            fLimit = limit;
            fExtra = extra;
        }
        
        public String getMessage()
        {
            return String.format(MESSAGE,fLimit,fExtra);
        }
        
        
    }
}
