/*
 * Exposes the contents of a DiskBackedBufferedOutputStream as an auto-closing input stream:
 * getStream opens it once and caches it, and close closes the parent stream first and then the
 * disk-backed one, which releases its temp file.
 */
package com.glide.communications;

import com.glide.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream backed by an InputStream read from a DiskBackedBufferedOutputStream
 *
 */
public class DBBOSAutoClosingInputStream extends AutoClosingInputStream
{

    private DiskBackedBufferedOutputStream fDbbos;
    private InputStream fISFromDbbos;

    public DBBOSAutoClosingInputStream( DiskBackedBufferedOutputStream dbbos)
    {
        fDbbos = dbbos;
    }

    public void close() throws IOException
    {
        super.close();
        if ( fDbbos != null)
            fDbbos.close();
    }

    @Override
	public InputStream getStream() {
        // If opening fails, the error is logged and null is returned, and the next call tries
        // again.
        if ( fISFromDbbos == null)
        {
            try
            {
                fISFromDbbos = fDbbos.getInputStream();
            }
            catch (IOException e)
            {
                Log.warn( "Exception reading input stream from Disk backed Output stream: " + e.getMessage());
            }
        }
        return fISFromDbbos;
	}

}
