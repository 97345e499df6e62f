package com.glide.communications;

import com.glide.util.FileUtil;
import com.glide.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Disk backed output stream.
 * 
 * Data is kept in an in-memory buffer until a threshold is exceeded; after that
 * the buffered data and all further writes go to a temporary file through a
 * BufferedOutputStream, which is only created when it is needed.
 */
public class DiskBackedBufferedOutputStream extends ByteArrayOutputStream {
    
    /** Buffer size for file IO */
    private static final int FILE_IO_BUFFERED_OUTPUTSTREAM_BUFFER_SIZE = 32768;
    /** Number of bytes kept in memory before rolling over to a temp file */
    protected int fInMemorySizeThreshold;
    /** Prefix for the temporary file*/
    protected String fTmpFilePrefix;
    /** Suffix to use for the temporary file*/
    protected String fTmpFileSuffix;
    /** File to temporarily write to */
    protected File fTempFile;
    /** Output stream we will use to write to temp file */
    protected OutputStream fOutputStream;
    /** Signals whether or not this stream has been closed */
    protected boolean fIsClosed;
    /** Signals whether writeTo has been called. See method javadoc */
    protected boolean fWriteToCalled;
    
    /** 
     * Number of bytes written to the destination output stream by writeTo
     */
    protected int fBytesWritten;
    /** How many bytes have overflown to a temp file */
    protected int fOverflowBytes;
    /** 
     * If TRUE, write gzipped contents as unzipped to the destination output stream.
     */ 
    protected boolean fWriteUnzipped;
    /**
     * The latest failed write to the temp file. The data is then incomplete, so flush, writeTo and
     * getInputStream report it.
     */
    protected IOException fWriteError;
    
    /**
     * Creates a new DiskBackedOutputStream whose threshold equals the buffer size.
     * 
     * @param size the size of byte buffer
     * @param tmpFilePrefix prefix for the temp file
     * @param tmpFileSuffix suffix to use for the temp file
     */
    public DiskBackedBufferedOutputStream(int size, String tmpFilePrefix, String tmpFileSuffix)
    {
        // With the threshold equal to the buffer size, data up to the threshold fits without the
        // buffer growing.
        this( size, size, tmpFilePrefix, tmpFileSuffix);
    }
    
    /**
     * This constructor accepts a buffer size for the in memory buffer
     * The size of the buffer may be the same as the threshold limit, or lower.
     * If the latter is true then keep in mind that when the buffer reaches its capacity
     * it is expanded with Arrays.copy, which might not be optimal when writing large attachments.
     * A strategy is therefore to keep buffer low and threshold high so that if 
     * contents exceed the threshold they are written directly to disk instead of 
     * having to go through Arrys.copy.
     * 
     * @param size  Initialize the buffer size to this many bytes
     * @param threshold Number of bytes we accept in memory before rolling over to a file
     * @param tmpFilePrefix prefix for the temp file
     * @param tmpFileSuffix suffix to use for the temp file
     */
    public DiskBackedBufferedOutputStream(int size, int threshold, String tmpFilePrefix, String tmpFileSuffix)
    {
        super( size );
        // A threshold larger than size lets the buffer grow by copying before the rollover
        // happens.
        fInMemorySizeThreshold = threshold;
        fTmpFilePrefix = tmpFilePrefix;
        fTmpFileSuffix = tmpFileSuffix;        
    }
    
    /**
     * Return the number of bytes written to the destination output stream
     * through writeTo() call.
     * @return the number of bytes written.
     */
    public int getBytesWritten()
    {
        return fBytesWritten;
    }
    
    /**
     * Gets the internal byte array, protected.
     * @return the internal buffer
     */
    protected final byte [] getByteArray() { return buf; }
    
    /**
     * Returns a copy of the of the internal byte array.
     * @return a copy of the internal byte array
     * @throws RuntimeException if overflown to disk
     */
    public byte [] toByteArray()
    {
        // After rollover, buf holds only the bytes written before it, so a copy of it would be
        // incomplete.
        if ( hasOverflowed())
            throw new UnsupportedOperationException();

        return super.toByteArray();
    }

    /**
     * Gets the count from the stream. If writeTo has not been called,
     * then it consists of the memory data plus the overflown data.
     * If it has, it is just the fBytesWritten.
     * @return count of bytes written, encapsulated to the inner ByteArrayOutputStream or not
     */
    public final int getCount()
    {
        // If writeTo has been called then return the bytes written through that call.
        if ( fWriteToCalled) 
            return fBytesWritten;
        // if overflown we got to add the extra count
        return count + fOverflowBytes;
    }
    
    /**
     * Implementation of OutputStream interface.
     * @see java.io.ByteArrayOutputStream#write(int)
     */
    public synchronized void write(int b) {
        // Single bytes go through the three-argument write, so the threshold and file logic also
        // apply to them.
        byte[] singleByteArray = { (byte) b };
        write( singleByteArray, 0, 1);
    }

    /**
     * Implementation of OutputStream interface. 
     * @see java.io.ByteArrayOutputStream#write(byte[])
     */
    public synchronized void write(byte[] b) {
        write( b, 0, b.length);
    }

    /**
     * Implementation of OutputStream interface.
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    public synchronized void write(byte[] b, int off, int len) 
    {        
        // If we already got a temp file
        if ( fTempFile != null && fOutputStream == null ) 
        {
            // Reopen an output stream to the temp file in append mode
            try {
                // writeTo and getInputStream close the file writer, so later writes reopen the
                // file in append mode instead of truncating it. If reopening fails, the data is
                // logged and dropped, and the failure is kept for the readers.
                fOutputStream = new BufferedOutputStream(new FileOutputStream(fTempFile, true /* append */), 
                        FILE_IO_BUFFERED_OUTPUTSTREAM_BUFFER_SIZE );
            } catch (FileNotFoundException e) {
                Log.error( "DiskBackedOutputStream - error getting output stream", e);
                fWriteError = e;
                return;
            }
        }
        // If we should write to file
        if ( fOutputStream != null )
        {
            try
            {
                // Write the data to the file output stream.
                fOutputStream.write(b, off, len);
                // Only bytes accepted by the file stream are counted; a failed write adds nothing
                // and is kept for the readers.
                fOverflowBytes += len;
            }
            catch (IOException e)
            {
                Log.error( "DiskBackedOutputStream - error writing to temp file", e);
                fWriteError = e;
            }
            return;
        }
        
        // If the threshold limit has not been reached
        if( count + len <= fInMemorySizeThreshold )
        {
            // write normally, to buffer
            super.write( b, off, len );
            return;
        }
        // Rollover happens on the first write that would pass the threshold. Example: threshold
        // 100, count 80, write 30: the 80 buffered bytes and then the 30 go to the file. count
        // stays 80, fOverflowBytes becomes 30, and getCount returns 110.
        try 
        {
            fTempFile = new File( FileUtil.createTempFileName(fTmpFilePrefix, fTmpFileSuffix, this));
            fOutputStream = new BufferedOutputStream(new FileOutputStream(fTempFile),
                    FILE_IO_BUFFERED_OUTPUTSTREAM_BUFFER_SIZE);
            // Dump existing memory in buffer to file to prevent inconsistency of data
            super.writeTo( fOutputStream);
            // Write the new data to the file
            fOutputStream.write( b, off, len );
            fOverflowBytes += len;
        } 
        catch (IOException e) 
        {
            Log.error( "DiskBackedOutputStream - error creating temp file", e);
            // Keep the data in memory when the temp file cannot be used
            try
            {
                if ( fOutputStream != null )
                    fOutputStream.close();
            }
            catch (IOException ignored)
            {
            }
            fOutputStream = null;
            if ( fTempFile != null && fTempFile.delete() == false )
                fTempFile.deleteOnExit();
            fTempFile = null;
            super.write( b, off, len );
        }
    }
    
    /**
     * @return true if this stream has overflown from memory to disk
     */
    public boolean hasOverflowed()
    {
        return fTempFile != null;
    }
    
    /**
     * Set the property that signals whether we should write
     * contents to destination stream unzipped.
     * @param b true if write unzipped
     */
    public void setWriteUnzipped(boolean b)
    {
        fWriteUnzipped = b;
    }
    
    /**
     * Copy the contents of the src input stream to dest output stream.
     * Also, write the gzipped bytes unzipped if the unzip property is set.
     * If successful, the dest stream is flushed and closed
     * 
     * @param is the src input stream to read from
     * @param out the dest output stream to write to
     * @return the number of bytes written
     * @throws IOException when an error occurs during the copy process.
     */
    protected int copyStream(InputStream is, OutputStream out) throws IOException
    {
        // If unzip property is set
        if ( fWriteUnzipped )
            is = new GZIPInputStream(is);
        
        int bytesWritten = 0;
        int count = 0;
        byte[] tmpbuf = new byte[FILE_IO_BUFFERED_OUTPUTSTREAM_BUFFER_SIZE];
        while ( (count = is.read(tmpbuf)) != -1) 
        {
            out.write(tmpbuf, 0, count);
            // With unzip set this counts decompressed bytes, so the total can differ from the
            // stored byte count.
            bytesWritten += count;
        }
        // The destination is closed here, so callers cannot write anything after it.
        out.flush();
        out.close();
        
        return bytesWritten;
    }
    
    /**
     * Write the contents of this stream to out again, after writeTo
     * has already been called once.
     * 
     * @param out stream to write data to
     * @throws IOException if an error occurs
     */
    protected void writeToAgain( OutputStream out) throws IOException
    {
        if ( fIsClosed)
            throw new IOException( "Output stream is closed");
        
        // If not overflown
        if ( hasOverflowed() == false )
        {
            // write byte array contents
            // if the unzipped property is set
            if ( fWriteUnzipped)
            {
                // Get the data and write it unzipped
                ByteArrayInputStream bis = new ByteArrayInputStream( getByteArray(), 0, count );
                fBytesWritten = copyStream( bis, out );
            }
            // Call writeTo on the buffer stream
            else
            {                
                super.writeTo( out );
                fBytesWritten = count;
            }
        }
        else
        {
            clearOutputStream();
            // write temp file
            InputStream is = new BufferedInputStream( new FileInputStream( fTempFile ) );
            try
            {
            
                fBytesWritten = copyStream( is, out );
            }
            finally
            {
                is.close();
            }
        }
    }

    /**
     * Write the content of this stream to the out stream
     * 
     * @param out the destination stream
     * @throws IOException when an error occurs during the write.
     */
    public synchronized void writeTo( OutputStream out) throws IOException
    {
        // fIsClosed is only set by close, which itself only acts after writeTo or getInputStream.
        if ( fIsClosed)
            throw new IOException( "Output stream is closed");
        checkWriteError();
        
        // If writeTo has been called again we 
        // make a new inputstream and copy
        if ( fWriteToCalled)
        {
            //  write this stream to the out stream again
            writeToAgain( out );
            // Don't need to set the called property
            // At the end of the call since already set
            return;
        }
        
        // If not overflown
        if ( hasOverflowed() == false )
        {
            // write byte array contents
            // if the unzipped property is set
            if ( fWriteUnzipped)
            {
                // Get the data and write it unzipped
                ByteArrayInputStream bis = new ByteArrayInputStream( getByteArray(), 0, count );
                fBytesWritten = copyStream( bis, out );
            }
            else
            {
                super.writeTo( out );
                // fWriteToCalled is still false at this point, so getCount returns count, which is
                // the number of bytes in memory.
                fBytesWritten = getCount();
            }
        }
        else
        {
            // Flushes and closes the file writer so every buffered byte is on disk before the file
            // is read.
            clearOutputStream();
        
            // write temp file
            InputStream is = new BufferedInputStream( new FileInputStream( fTempFile ) );
            try
            {
                fBytesWritten = copyStream( is, out );
            }
            finally
            {
                is.close();
            }
        }
        // From here on getCount returns fBytesWritten, a second writeTo goes through writeToAgain,
        // and close will clean up.
        fWriteToCalled = true;
    }
    
    /**
     * Flushes this output stream and forces any buffered 
     * output bytes to be written out to the stream. 
     */
    public void flush() throws IOException
    {
        // A failed write to the temp file is reported here as well.
        checkWriteError();
        // Nothing to be done if we are dealing with the in memory scenario
        if ( fOutputStream != null )
            fOutputStream.flush();
    }
    
    /**
     * @see java.io.ByteArrayOutputStream#reset()
     */
    public void reset()
    {
        // Clears count and fBytesWritten only. fOverflowBytes, the temp file and fWriteToCalled
        // are kept.
        super.reset();
        fBytesWritten = 0;
    }
    
    /**
     * @return an InputStream over the disk or byte array depending
     * on if we have rolled over to disk or not.
     * @throws IOException if the output stream has been closed or the temp file cannot be opened
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if ( fIsClosed)
            throw new IOException( "Output stream is closed");
        checkWriteError();
        
        InputStream is;
        // The in-memory case reads from a copy, so writes made later are not visible in the
        // returned stream.
        if ( hasOverflowed() == false )
        {
            is = new ByteArrayInputStream( toByteArray() );
        }
        else
        {
            clearOutputStream();
            is = new BufferedInputStream( new FileInputStream( fTempFile ) );
        }
        
        // Signal that we have called this
        fWriteToCalled = true;

        // Marking the stream as read is what later lets close delete the temp file.
        return is;
    }    
    /**
     * @return the inputstream supporting this object as an inputStream that
     * automatically closes the source object when the stream is closed.
     */
    public DBBOSAutoClosingInputStream getAutoClosingInputStream(){
    	return new DBBOSAutoClosingInputStream(this);
    }
    
    /**
     * @see java.io.OutputStream#close()
     */
    public void close()
    {
        try
        {
            // Until writeTo or getInputStream has run, close does nothing, and the buffer and any
            // temp file are kept.
            if ( fWriteToCalled == false)
                return;
            
            // We use this flag to signal that 
            // if any later writes happen it is unwise since something unexpected is happening
            fIsClosed = true;
            
            if ( fOutputStream != null )
            {
                fOutputStream.close();
                fOutputStream = null;
            }
            // If the delete fails, the file is scheduled for deletion when the JVM exits.
            if ( fTempFile != null )
            {
                // If we fail to delete the file upon close
                if ( fTempFile.delete() == false )
                    // Schedule it for deletion
                    fTempFile.deleteOnExit();
                fTempFile = null;
            }
            // Resets the internal buffer and also the 
            // count of bytes in the internal byte buffer
            reset();
        } 
        catch (IOException e) 
        {
            Log.error( e );
        }
    }
    
    /**
     * @throws IOException if a write to the temp file failed, so the data is incomplete
     */
    protected void checkWriteError() throws IOException
    {
        if ( fWriteError != null )
            throw new IOException( "DiskBackedOutputStream - data lost writing to temp file", fWriteError);
    }

    /**
     * Closes the output stream and cleans up.
     * @throws IOException
     */
    private void clearOutputStream() throws IOException
    {
        if ( fOutputStream != null )
        {
            fOutputStream.flush();
            fOutputStream.close();
            fOutputStream = null;
        }
    }

}
