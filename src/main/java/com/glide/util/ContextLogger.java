/*
 * Named debug loggers write a message with a trimmed stack of the caller, but only while started
 * and only when the call stack matches the filter list. getLogger hands out one shared instance
 * per name from a static map. Filters can be added directly or reloaded from a file that a daemon
 * timer polls every five seconds, and each reload replaces the whole list. start arms a logger
 * with an optional hit budget, and stop disarms it and cancels file polling.
 */
package com.glide.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ContextLogger
{
    private static final int DEFAULT_CONTEXT_DEPTH = 7;
    private static final int START_DEPTH = 2;

	private static final long FILE_READ_INTERVAL = 5000;

	private static HashMap fLoggers = new HashMap();

	private volatile String fName;
	private volatile int fContextDepth;
	private volatile boolean fStarted;
	private volatile ArrayList fFilters;
	private volatile File fFiltersFile;

	private volatile Timer fTimer;
	private volatile FilterFileReader fFileReader;

	/**
	 * Remaining log calls allowed: negative means unlimited (start() passes -1), zero means
	 * exhausted, and positive counts down.
	 */
	private volatile int fHitCounter;

	private ContextLogger(String name)
	{
		fName = name;
		fContextDepth = DEFAULT_CONTEXT_DEPTH;
		fFilters = new ArrayList();
		fStarted = false;
		fTimer = null;
		fFileReader = null;
	}

	public static synchronized ContextLogger getLogger(String name)
	{
		ContextLogger result = (ContextLogger) fLoggers.get(name);

		if (result == null)
		{
			result = new ContextLogger(name);
			fLoggers.put(name, result);
		}

		return result;
	}

	public static synchronized void removeLogger(String name)
	{
		fLoggers.remove(name);
	}

	public void log(String msg)
	{
		if (!fStarted)
		{
			return;
		}

		// Unsynchronized early exit. The count is checked again under the lock because another
		// thread may use the last hit in between.
		if (fHitCounter == 0)
		{
			// no hits left
			return;
		}

		String context = getContext();
		if (isLoggable(context))
		{
			synchronized (this)
			{
				if (fHitCounter == 0)
				{
					// no hits left
					return;
				}

				if (fHitCounter > 0)
				{
					// limited hits: count down and stop when exhausted
					fHitCounter--;
					if (fHitCounter == 0)
					{
						// The last allowed hit stops the logger and cancels any filter-file timer,
						// but this message is still written.
						stop();
					}
				}
			}

			Log.debugNoBroadcast("ContextLogger " + fName + ": " + msg + "; context:\n" + context);
		}
	}

	public void start(int maxHits)
	{
		fHitCounter = maxHits;
		fStarted = true;
	}

	public void start()
	{
		start(-1);
	}

	public void stop()
	{
		fStarted = false;

		if (fFileReader  != null)
		{
			fFileReader.cancel();
			fFileReader = null;
			if (fTimer != null)
			{
				fTimer.cancel();
				fTimer = null;
			}
		}
	}

	public void addFilter(String filter)
	{
		synchronized (fFilters)
		{
			fFilters.add(filter);
		}
	}

	public void setContextDepth(int depth)
	{
		fContextDepth = depth;
	}

	/**
	 * While a reader is active, later paths are ignored; once stop clears the reader, a new file
	 * can be set.
	 */
	public void setFiltersFile(String filePath)
	{
		// Only do this if we didn't set one previously
		if (fFileReader == null)
		{
			fFiltersFile = new File(filePath);
			fFileReader = new FilterFileReader();
			if (fTimer == null)
			{
				fTimer = new Timer(true);
			}
			fTimer.schedule(fFileReader, 0, FILE_READ_INTERVAL);
		}
	}

	/**
	 * The first filter in list order whose text after its first character occurs anywhere in the
	 * context decides: '+' logs and '-' suppresses. Filters shorter than two characters or
	 * starting with any other character are skipped, and if none match nothing is logged. Example:
	 * with "-Foo.bar" before "+Foo", a context containing Foo.bar is suppressed.
	 */
	private boolean isLoggable(String context)
	{
		// default is to not log
		boolean loggable = false;

		boolean hit = false;
		synchronized (fFilters)
		{
			for (int i = 0; !hit && i < fFilters.size(); i++)
			{
				String filter = (String) fFilters.get(i);
				if (filter.length() < 2)
				{
					continue;
				}

				char cmd = filter.charAt(0);
				if (context.indexOf(filter.substring(1)) >= 0)
				{
					switch (cmd)
					{
					case '+':
						loggable = true;
						hit = true;
						break;
					case '-':
						loggable = false;
						hit = true;
						break;
					default:
						break;
					}
				}
			}
		}

		return loggable;
	}

	private String getContext()
	{
		StackTraceElement[] stack = null;

		try
		{
			// Throwing and catching captures the current stack; START_DEPTH 2 then skips the
			// getContext and log frames, so the output starts at log's caller.
			throw new Exception();
		}
		catch (Exception e)
		{
			stack = e.getStackTrace();
		}

		StringBuffer buf = new StringBuffer();
		for (int i = START_DEPTH; i < stack.length && i < START_DEPTH
				+ fContextDepth; i++)
		{
			if (buf.length() > 0)
			{
				buf.append("\n");
			}

			StackTraceElement ste = stack[i];
			buf.append("    ");
			buf.append(ste.getClassName());
			buf.append(".");
			buf.append(ste.getMethodName());
			buf.append("() Line ");
			buf.append(ste.getLineNumber());
		}

		return buf.toString();
	}

	private class FilterFileReader extends TimerTask
	{
		private long fLastVersionRead;

		public FilterFileReader()
		{
			fLastVersionRead = 0;
		}

		@Override
		public void run()
		{
			if (!fFiltersFile.exists())
			{
				return;
			}

			if (!fFiltersFile.isFile())
			{
				return;
			}

			if (!fFiltersFile.canRead())
			{
				return;
			}

			long lastMod = fFiltersFile.lastModified();
			// The timestamp is recorded before reading, so a failed read is not retried until the
			// file changes again.
			if (fLastVersionRead == lastMod)
			{
				return;
			}

			ArrayList lines = new ArrayList();

			fLastVersionRead = lastMod;

			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new FileReader(fFiltersFile));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					lines.add(line);
				}
			}
			catch (Exception e)
			{
				Log.error("Problem reading ContextLogger stop filter file", e);
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (IOException e)
					{
						// drop on the floor
					}
				}
			}

			// The swap also happens after a read error, and the filters then become whatever lines
			// were read before the failure.
			synchronized (fFilters)
			{
				fFilters.clear();
				fFilters.addAll(lines);
			}
		}
	}
}
