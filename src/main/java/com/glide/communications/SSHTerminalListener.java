package com.glide.communications;

import com.glide.util.ClassUtil;
import com.glide.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple listener thread for an SSH Terminal that reads the
 * session input into the terminal's buffers.
 */
class SSHTerminalListener extends Thread
{
    // How much we sleep in between checks for character input in the
    // SSH Session stream.  Lowering this value will raise the
    // program's CPU footprint while increasing it will increase the
    // perceived lag to execute calls.
    private static final int READ_SAMPLING_INTERVAL_MS = 5;
    
    
    // The SSH Terminal for whom we're listening.
    private final SSHTerminal fTerminal;
    


    // Internal member objects
    private boolean fStop;      // Thread needs to stop itself
    private InputStream fInStr; // Input stream with the SSH output
    private volatile boolean fEOF;      // Whether we hit end of stream




    /**
     * Initializer with:
     *      SSHTerminal pTerminal    The SSH Terminal for whom we're listening
     */
    SSHTerminalListener(SSHTerminal pTerminal)
    {
        // Internal member initialization
        fTerminal = pTerminal;
        fInStr = fTerminal.getSession().getInputStream();

        setName(getThreadName());
        setDaemon(true);
        fStop = false;
        fEOF = false;

        start();
    }

    
    /**
     * Notify this thread that it needs to shut itself down.
     */
    void shutdown()
    {
        fStop = true;
        interrupt();
    }



    /**
     * Reads the input stream until we are told to stop, sleeping
     * between reads.
     */
    public void run()
    {
        while (!fStop) {
            readInput();

            if (!fStop) {
                try {
                    sleep(READ_SAMPLING_INTERVAL_MS);
                } catch (InterruptedException ie) { }
            }
        }
    }



    /**
     * Reads the input until no more is available without blocking.
     */
    private void readInput()
    {
        try {
            while (available() > 0 && !fStop)
                readChar();
        } catch (IOException e) {
            Log.error("Exception caught and absorbed in SSHTerminal.ThreadListener", e);
            fEOF = true;
            shutdown();
        } catch (Exception e) {
            Log.error("Exception caught and absorbed in SSHTerminal.ThreadListener", e);
        }
    }



    private void readChar()
        throws IOException
    {
        int ci = fInStr.read();
        if (ci < 0)
            return;

        char c = (char) (0xff & ci);
        StringBuffer inBuf = fTerminal.getInBuffer();

        if (c == '\n') {
            // Line received -- 
            synchronized (fTerminal.getSync()) {
                // The toString() has to occur before the setLength()
                // so that we take a snapshot of the buffer before it
                // is cleared.
                String line = inBuf.toString();
                inBuf.setLength(0);
                fTerminal.addLine(line);
            }
        } else if (c == '\r') {
            // Eat '\r', as it is just noise.
        } else {
            // Append the character to the current line buffer.
            synchronized (fTerminal.getSync()) {
                if (!fStop)
                    inBuf.append(c);
            }
        }
    }
    


    /**
     * @return the number of characters available to read without blocking.
     */
    private int available()
        throws IOException
    {
        // Returns the number of BYTES available.  Since I can't find
        // a spec that claims "ONE CHAR = ONE BYTE", I'm left to
        // assume the worst -- this value is the MAXIMUM value we'd
        // return.
        int answer = fInStr.available();
        if (answer < 0) {
            fEOF = true;
            shutdown();
        }
        return answer;
    }



    /**
     * Returns whether we have hit the end of the session channel
     * stream.
     */
    boolean isEOF() {
        return fEOF;
    }



    /**
     * Returns what we should name this thread.
     */
    private String getThreadName() {
        String className = ClassUtil.getShortClassName(this.getClass());
        return className + " " + fTerminal.getHost() + " " + fTerminal.getSession().getLocalChannelId();
    }
}
