/*
 * Attaches a log4j file appender to the logger named com.sshtools, writing to logs/ssh.log, when
 * SSH debugging is on, and detaches it again later. Both methods lock on the class, so all
 * instances share one logger and one countdown of reset calls.
 */
package com.glide.communications;

import com.glide.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SSHClientLogging extends SSHClient {
    private static final String J2SSH_PACKAGE = "com.sshtools";

    private static volatile int DEBUG_SSH_COUNT = 0;
    private static Object J2SSH_LOGGER = null;
    
/**
 * SSHClientLogging does nothing fancy with the constructor
 */
    public SSHClientLogging() {
        super();
    }

    /**
     * SSHClientLogging does nothing fancy with the constructor
     */
    public SSHClientLogging(String hostName, String userName, String password) {
        super(hostName, userName, password);
    }
    
    public void setSSHDebugLogger() {
        synchronized (SSHClientLogging.class)
        {
            try {
                if (fDebugSsh && J2SSH_LOGGER == null) {
                    if (fDebugSshCount > 0) {
                        // The shared countdown is set only while no logger exists, so another
                        // instance's count does not replace it while the appender is attached.
                        DEBUG_SSH_COUNT = fDebugSshCount;
                    }
                    J2SSH_LOGGER = Logger.getLogger(J2SSH_PACKAGE);

                    Layout layout = new PatternLayout(
                        "%d{MM/dd/yy HH:mm:ss.SSS} [%t] %-5p %c %x - %m%n"
                    );

                    FileAppender appender = new FileAppender(
                        layout,
                        "logs" + File.separator + "ssh.log"
                    );
                    
                    ((Logger) J2SSH_LOGGER).addAppender(appender);
                }
            } catch (IOException ioe) {
                Log.warn("Unable to open SSH debug log", ioe);
                // Clearing the logger lets a later call try again to attach the appender.
                J2SSH_LOGGER = null;
            }
        }
    }
    
    public void resetSSHLogger() {
        synchronized (SSHClientLogging.class)
        {
            if (DEBUG_SSH_COUNT > 0) {
                --DEBUG_SSH_COUNT;
            }
            
            // With a count of 3, the third reset brings it to 0 and removes the appenders; with no
            // positive count, the first reset does.
            if (fDebugSsh && J2SSH_LOGGER != null && DEBUG_SSH_COUNT <= 0) {
                ((Logger) J2SSH_LOGGER).removeAllAppenders();
                J2SSH_LOGGER = null;
            }
        }
    }
}
