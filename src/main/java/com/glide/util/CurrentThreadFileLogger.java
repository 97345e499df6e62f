/*
 * Opens a file logger whose filter admits only records logged on the thread that constructed it,
 * recognized by that thread's identity hash code captured at construction.
 */
package com.glide.util;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class CurrentThreadFileLogger extends AbstractFileLogger
{
	private String fFileName;

	public CurrentThreadFileLogger(String fileName) 
	{
		fFileName = fileName;
		int threadIDHashCode = System.identityHashCode(Thread.currentThread());

		// only accept records logged from the thread that created this logger
		Filter currentThreadFilter = new Filter() 
		{
			@Override
			public boolean isLoggable(LogRecord record) 
			{
				return threadIDHashCode == System.identityHashCode(Thread.currentThread());
			};
		};
		
		open(fileName, null, currentThreadFilter,true);    
	}
	
	
	public String getFileName() 
	{
		return fFileName;
	}
	

	
}
