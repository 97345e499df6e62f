package com.glide.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Thread that drains an input stream so that no buffer overflow problems
 * occur. Stream output is collected line by line in an array list.
 */
public class StreamGobbler extends Thread {
	private static final int POLL_INTERVAL_MS = 10;

	private static final int LF = '\n';

	private static final int CR = '\r';

	private static final String UTF8_CHARSET = "UTF-8";

	private static final String UTF8_BOM = "\uFEFF";

	private static final ProcessRunner.SpecialOutputLineHandler DEFAULT_SPECIAL_OUTPUT_LINE_HANDLER = s -> {
		return false;
	};

	private InputStream fInputStream;

	private ArrayList fOutputLines = new ArrayList();

	private boolean fEcho;

	private String fThreadName;

	private volatile boolean fStop;

	private ProcessRunner.SpecialOutputLineHandler fSpecialOutputLineHandler = DEFAULT_SPECIAL_OUTPUT_LINE_HANDLER;

	/**
	 * Constructor.
	 * 
	 * @param is
	 *            The stream to listen on.
	 * 
	 */
	public StreamGobbler(InputStream is) {
		this(is, null);
	} // c'tor

	/**
	 * Constructor.
	 * 
	 * @param is
	 *            The stream to listen on.
	 * @param threadName
	 *            The name of the thread.
	 * 
	 */
	public StreamGobbler(InputStream is, String threadName) {
		fInputStream = is;
		fThreadName = threadName;
		boolean daemon = true; // don't keep the JVM alive
		setDaemon(daemon);
	} // c'tor

	void setSpecialOutputLineHandler(ProcessRunner.SpecialOutputLineHandler handler) {
		fSpecialOutputLineHandler = handler;
	}

	/**
	 * Handle multiple LF's and CR's.
	 * 
	 */
	@Override
	public void run() {
		if (fThreadName != null)
			setName(fThreadName);

		try {
			fStop = false;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			boolean lastWasLineTerm = false;
			while (!fStop) {
				while (!fStop && fInputStream.available() <= 0) {
					try {
						sleep(POLL_INTERVAL_MS);
					} catch (InterruptedException e) {
						// we woke early so go back to sleep and spin on
						// fStop.
					} // catch
				} // while
				if (fStop)
					break;
				int c = fInputStream.read();
				if (c < 0) { // end of stream (probably process ended)
					if (bytes.size() > 0)
						dumpLine(bytes);
					fStop = true;
					break;
				} // if
				if (c == LF || c == CR) {
					if (!lastWasLineTerm)
						dumpLine(bytes);
					lastWasLineTerm = !lastWasLineTerm;
				} // if
				else {
					bytes.write((byte) c); // coerce int to byte
					lastWasLineTerm = false;
				} // else
			} // while

			if (bytes.size() > 0)
				dumpLine(bytes);
		} // try
		catch (IOException ioe) {
			if (!fStop)
				Log.error("IOException while gobbling stream", ioe);
		} // catch
		finally {
			try {
				fInputStream.close();
			} // try
			catch (IOException ioe) {
				// no problem
			} // catch
		} // finally
	} // run

	/**
	 * Add the line of input into the internal buffer as a string.
	 * <p>
	 * 
	 * @param bytes
	 *            The internal buffer of characters
	 */
	private void dumpLine(ByteArrayOutputStream bytes) {
		String line;
		try {
			line = bytes.toString(UTF8_CHARSET);
		} // try
		catch (UnsupportedEncodingException e) {
			line = bytes.toString();
		} // catch
		if (line.startsWith(UTF8_BOM))
			line = line.length() == 1 ? "" : line.substring(1);
		if (!fSpecialOutputLineHandler.handleSpecialLine(line))
			fOutputLines.add(line);
		if (fEcho)
			Log.info("Gobbled: " + line);
		bytes.reset();
	} // dumpLine

	/**
	 * Flag the stream to shutdown, close the input stream and give the thread
	 * a moment to finish.
	 */
	public void close() {
		fStop = true;
		try {
			fInputStream.close();
		} // try
		catch (IOException e) {
			// not a problem
		} // catch
		try {
			sleep(POLL_INTERVAL_MS * 2);
		} // try
		catch (InterruptedException e) {
			// not a problem
		} // catch
	} // close

	/**
	 * Get the result set.
	 * <p>
	 * 
	 * @return An ArrayList of output lines.
	 */
	public ArrayList getOutputLines() {
		return fOutputLines;
	}

	/**
	 * Set whether each line of input should be echoed in the log.
	 */
	public void setEcho(boolean echo) {
		fEcho = echo;
	}

	public void forceLeadingOutputLine(String line) {
		fOutputLines.add(0, line);
	} // forceLeadingOutputLine
} // class StreamGobbler
