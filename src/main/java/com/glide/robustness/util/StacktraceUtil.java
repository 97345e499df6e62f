package com.glide.robustness.util;

import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Helpers that render thread and stack data as plain text in the style of a JVM thread dump.
 */
public class StacktraceUtil
{    

	/**
	 * 
	 * Return the stack from the trace element array
	 * 
	 * @param elements 
	 * @return
	 *
	 */
	public static String getStackTrace(StackTraceElement[] elements)
	{
		StringBuilder sb = new StringBuilder();
		// Each frame becomes one tab-indented line ending in a newline; an empty array gives an
		// empty string.
		for(int i =0; i < elements.length; i++)
		{
			sb.append("\t" + elements[i].toString() + "\n");
		}
		return sb.toString();
	}

	/**
	 * 
	 * Build a deadlock summary string from a ThreadInfo 
	 * 
	 * @param infos
	 * @return
	 *
	 */
	public static String getDeadlockSummary(ThreadInfo[] infos) 
	{
		/*
	     Modelled on the JVM thread dump deadlock report, e.g.:

	     Found one Java-level deadlock:
	     =============================
	     "Thread-1":
	      waiting to lock monitor 0x00013f70 (object 0x04e0d310, a java.lang.Object),
	      which is held by "Thread-0"
	     "Thread-0":
	      waiting to lock monitor 0x00013fd8 (object 0x04e0d318, a java.lang.Object),
	      which is held by "Thread-1"
	
	     Java stack information for the threads listed above:
	     ===================================================
	     "Thread-1":
	            at DeadLockSample$2.run(DeadLockSample.java:38)
	            - waiting to lock <04e0d310> (a java.lang.Object)
	            - locked <04e0d318> (a java.lang.Object)
	     "Thread-0":
	            at DeadLockSample$1.run(DeadLockSample.java:30)
	            - waiting to lock <04e0d318> (a java.lang.Object)
	            - locked <04e0d310> (a java.lang.Object)
	     */
		
		if (infos.length == 0)
			return null;
		
	    // Only reached with at least one thread; an empty array returned null above.
	    StringBuilder sb = new StringBuilder();
	    sb.append("Found one Java-level deadlock:\n");
	    sb.append("=============================\n");

	    for (ThreadInfo ti : infos) {

	    	sb.append("\"" + ti.getThreadName() + "\"");
		    sb.append( "");
		
		    MonitorInfo[] lm = ti.getLockedMonitors();
		    
		    // The hash of the first monitor locked in the top frame (depth 0) goes in the monitor
		    // field; it stays 0 when no such monitor exists.
		    int zeroFrameLockedMonitor = 0;
		    for(MonitorInfo mi: lm){
		       if(mi.getLockedStackDepth() == 0) {
		            zeroFrameLockedMonitor = mi.hashCode();
		            break;
		        }     
		    }
		
		    // Each entry is expected to be blocked or waiting on a lock, as getLockInfo() is
		    // dereferenced directly.
		    sb.append("\twaiting to lock monitor " + Integer.toHexString(zeroFrameLockedMonitor) + 
		    		" (object " + Integer.toHexString(ti.getLockInfo().getIdentityHashCode()) + " a " + 
		    		ti.getLockInfo().getClassName() +"),\n");
		    sb.append("\twhich is held by \"" + ti.getLockOwnerName() + "\"\n");
	    }
	    sb.append("\n");
	    sb.append("Java stack information for the threads listed above:\n");
	    sb.append("===================================================\n");
	    
	    // The second pass relies on ThreadInfo.toString() for each thread's frames and lock lines.
	    for (ThreadInfo ti : infos) {
	
	    	sb.append(ti.toString());
	    	sb.append("\n");
	    }
	    
	    return sb.toString();
	}

}
