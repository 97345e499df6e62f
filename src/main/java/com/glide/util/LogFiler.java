/*
 * Optional log-file writer: when the glide.log.file property names a file, it opens a writer on
 * it, appending or truncating per glide.log.append_file, and registers with Log for info, error
 * and warning broadcasts, writing each as one timestamped line. With no file name it registers
 * nothing and stays disabled.
 */
package com.glide.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Write out logs to a file.
 */
public class LogFiler implements ILogInfoListener, ILogErrorListener, ILogWarningListener, IProperties {

    GlideProperty fLogFileName = new GlideProperty("glide.log.file");
    GlideProperty fLogFileAppend = new GlideProperty("glide.log.append_file", true);
    File fFile;
    FileWriter fWriter;
    boolean fIsEnabled;
    
    /**
     * Runs during Log's class initialization through its fFiler field, so the listener
     * registrations below reach an already built LogListeners.
     */
    LogFiler() {

        String name = fLogFileName.getValue();
        if(StringUtil.nil(name))
            return;
        
        fFile = new File(name);
        
        try {
            fWriter = new FileWriter(fFile, fLogFileAppend.isTrue());
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        Log.addInfoListener(this);
        Log.addErrorListener(this);
        Log.addWarningListener(this);
        fIsEnabled = true; 
    }
    
    @Override
    public void logInfoMessage(String message) {
        log(message);
    }
    
    @Override
    public void logErrorMessage(String message) {
        log(message);
    }

    private void log(String message) {
        // the writer is missing if the log file could not be opened
        if(!fIsEnabled || fWriter == null)
            return;
        try {
            String dt = DateUtil.getDateAndTimeAndMS();
            fWriter.write(dt + " " + Thread.currentThread().getName() + " " + message + "\n");
            // Flushed after every line so the file stays current even if the process stops.
            fWriter.flush();
        }
        catch(IOException e) {
           e.printStackTrace();
        }
    }

    @Override
    public void logErrorMessage(String message, Throwable t) {
        log(message);
    }

    @Override
    public void logWarningMessage(String message) {
        log(message);
        
    }
    
}
