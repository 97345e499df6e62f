package com.glide.util;

import java.util.logging.Filter;
import java.util.logging.Formatter;

/**
 * This class is an abstraction for loggers that write to file and provides
 * functionality to start a new log file and close an existing file.
 */
public abstract class AbstractFileLogger implements AutoCloseable {

	/**
	 * The F log file handler
	 */
	protected LogFileHandler fLogFileHandler;
		
	/**
	 * This call all code required to open the log file for first use.
	 * 
	 * @param destination String value of the log file destination path
	 * @param formatter java.util.logging Formatter object that will override to default formatter
	 * @param filter java.util.logging Filter object that will override the default filter
	 * @param append Status if the log should append on startup or create a new log file
	 */
	protected void open(String destination, Formatter formatter,
					Filter filter, boolean append) {

		// If we have already turned on the handler do not run the code
		// in the rest of this method.
		if(fLogFileHandler != null) {
			return;
		}
	  
		// Start the FileLogHandler for this logger.
		try {
			fLogFileHandler = new LogFileHandler(destination, formatter, filter, append);
			fLogFileHandler.activate();
		} catch(Exception ex) {
			Log.error("Cannot initialize FileHandler for logging", ex);
		}

	}

	/**
	 * Stops the handler when it is no longer needed.
	 */
	@Override
	public void close() {
		  
		// Exit if the handler has not been started or has already been closed.
		if(fLogFileHandler == null) {
			return;
		}
		  
		// Close and De-activate the handler.
		try {
			fLogFileHandler.deActivate();
			fLogFileHandler = null;
		} catch(Exception ex) {
			Log.error("Failed to close logger", ex);
		}
	  
	} // End close() method.
	
	
}
