package com.glide.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;

/**
 * An additional log file of your own.
 * Use activate() and deActivate() to enable/disable logging to this file.
 * 
 * The first parameter of the constructor is the name of the log file; the last
 * one tells whether to append (true) or create a new (false) log file.
 * 
 * NOTE :
 * -----
 * Write access to the log file is kept open from construction. Ensure to
 * call deActivate() once done with an activated instance so the file is closed.
 */
public class LogFileHandler {
	
	private FileHandler fFileHandler;
	private String fFileName;
	private boolean fIsClosed;
	private Formatter fFormatter;
	private Filter fFilter;
	private boolean fIsActivated;

	/**
	 * Always appends to existing file. 
	 * 
	 * @param fileName
	 * @throws IOException
	 * @throws SecurityException 
	 */
	public LogFileHandler(String fileName) throws IOException, SecurityException {
		this(fileName, null, null, true);
	}
	
	/**
	 * Initialize with a filename, formatter, filter and whether we append to the
	 * file or not.
	 * 
	 * @param fileName
	 * @param formatter
	 * @param filter
	 * @param append
	 * @throws IOException
	 * @throws SecurityException 
	 */
	public LogFileHandler(String fileName, Formatter formatter, Filter filter, boolean append) throws IOException, SecurityException {
		// The file is opened here, before activate, so construction fails with IOException when
		// the file cannot be opened.
		fFileHandler = new FileHandler(fileName, append);
		fFileName = fileName;
		// Formatter and filter are read only by activate; later setter calls do not reach an
		// active handler.
		fFormatter = formatter;
		fFilter = filter;
		fIsActivated = false;
	}
	
	FileHandler getFileHandler() {
		return fFileHandler;
	}
	
	public void setFormatter(Formatter formatter) {
		fFormatter = formatter;
	}
	
	public void setFilter(Filter filter) {
		fFilter = filter;
	}
	
	/**
	 * After activating, changes to the formatter or filter no longer take effect.
	 * 
	 * @return true if activated by this call, false if it was already active or the file could not be reopened
	 */
	public synchronized boolean activate() {
		// Repeat calls are no-ops, so the handler is never added to the logger twice.
		if (fIsActivated)
			return false;

		if (fIsClosed) {
			try {
				fFileHandler = new FileHandler(fFileName, true);
			} catch (IOException e) {
				return false;
			}
			fIsClosed = false;
		}

		Log.addFileHandler(fFileHandler, fFormatter, fFilter);
		fIsActivated = true;
		
		return true;
	}
	
	/**
	 * Removes the file handler and closes the file, making it available
	 * for other access. Use this on the file handlers that were
	 * ever activated.
	 * 
	 */
	public synchronized void deActivate() {
		if (fIsActivated) {
			// Closes the file; this instance keeps the same, now closed, FileHandler.
			Log.removeFileHandler(fFileHandler);
			fIsClosed = true;
			fIsActivated = false;
		}
	}
	
	/**
	 * @return fIsActivated
	 */
	public synchronized boolean isActivated() {
		return fIsActivated;
	}
}
