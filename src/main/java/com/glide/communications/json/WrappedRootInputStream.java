/*
 * Presents a raw stream as the value of a records key in a one-member JSON object. It emits the
 * bytes {"records": first, then the raw bytes, then a closing brace, then end of stream. read
 * walks a three-state machine that tracks which of these parts is being served.
 */
package com.glide.communications.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WrappedRootInputStream extends InputStream
{
    private static final String ARRAY_WRAPPER_START = "{\"records\":";
    private static final char ARRAY_WRAPPER_END = '}';

    private InputStream fRawInputStream;
    private InputStream fWrapperStream;
    private State fCurrentState;

    /**
     * Transitions only move forward: START to STREAM on the first raw byte, and START or STREAM to
     * END when the raw stream is exhausted.
     */
    enum State { START, STREAM, END };

    public WrappedRootInputStream(InputStream rawInputStream)
    {
        fRawInputStream = rawInputStream;
        fWrapperStream = new ByteArrayInputStream(ARRAY_WRAPPER_START.getBytes());
        fCurrentState = State.START;
    }

    @Override
    public int read() throws IOException
    {
        switch (fCurrentState)
        {
            case START:
                // Prefix bytes come first; the raw stream is read only after they run out.
                int nextChar = fWrapperStream.read();
                if (nextChar != -1)
                {
                    return nextChar;
                }
                nextChar = fRawInputStream.read();
                if (nextChar != -1)
                {
                    fCurrentState = State.STREAM;
                    return nextChar;
                }
                else 
                {
                    // An empty raw stream still gets the closing brace, giving {"records":}.
                    fCurrentState = State.END;
                    return ARRAY_WRAPPER_END;
                }
            case STREAM:
                nextChar = fRawInputStream.read();
                if (nextChar != -1)
                {
                    return nextChar;
                }
                else 
                {
                    fCurrentState = State.END;
                    return ARRAY_WRAPPER_END;
                }
            // After the brace, every call returns -1 and the raw stream is not read again.
            case END:
                return -1;
            default:
                return -1;
        }
    }    
}
