package com.glide.communications.events;

import com.glide.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * This output stream keeps at most maxSize bytes from the beginning of the stream
 * and throws an IOException once the limit is reached.
 */
public class CeilOutputStream extends OutputStream {

    private byte[] fBuffer;
    private int fMaxSize;
    private int fLength;

    /**
     * The whole buffer is allocated up front. A negative maxSize fails here with
     * NegativeArraySizeException.
     */
    public CeilOutputStream(int maxSize) {
        fBuffer = new byte[maxSize];
        fMaxSize = maxSize;
        fLength = 0;
    }

    @Override
    public void write(int b) throws IOException {
        if (fLength < fMaxSize) {
            fBuffer[fLength] = (byte) b;
            fLength++;
        } else {
            throw new IOException("Limit exceed");
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Bytes past the ceiling are dropped, and dropping any throws; a payload of exactly
        // maxSize bytes fits.
        if (fLength < fMaxSize) {
            int copyLength = Integer.min(len, fMaxSize - fLength);
            System.arraycopy(b, off, fBuffer, fLength, copyLength);
            fLength += copyLength;
            if (copyLength < len) {
                throw new IOException("Limit exceed");
            }
        } else {
            throw new IOException("Limit exceed");
        }
    }

    /**
     * Decodes only the bytes written so far, as ISO-8859-1 when charset is blank.
     */
    public String getString(String charset) {
        return EncodingUtil.getString(fBuffer, 0,fLength, !StringUtil.nil(charset) ? charset : "ISO-8859-1");
    }
}
