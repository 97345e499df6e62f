/*
 * Reports JVM memory figures from the shared Runtime in bytes, rounded megabytes and percentages,
 * and detects the host OS by case-sensitive substring tests on the os.name property. On Linux it
 * reads /proc/self files to get the process id and the command line. dumpStack chains isUnix and
 * getpid, and signals the process only when both succeed. getJavaOpts rebuilds the JVM arguments,
 * dropping any that match a configured list. writeThreads and writeMemory emit the same figures as
 * markup through a MarkupWriter.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

@GlideScriptable(name="GlideSystemUtil")
public class SystemUtil {
	
	public static final String JAVA_VERSION			= "java.version";
	/**
	 * Captures the first three dot-separated digit runs; "1.8.0_292" gives groups 1, 8 and 0,
	 * while "17" has no dots and does not match.
	 */
	public static final Pattern JAVA_VERSION_EXTRACTOR	 = Pattern.compile("^([0-9]*)\\.([0-9]*)\\.([0-9]*).*$");
	
	public static final int OS_WINDOWS = 0;
	public static final int OS_ANY_UNIX = 1;
	
	/**
	 * A float, so every division by it is floating-point rather than truncated.
	 */
	public static float MB = 1024f * 1024f;

	private static final Runtime s_runtime = Runtime.getRuntime();

	/**
	 * in bytes
	 */
	public static float usedMemory() {
		return s_runtime.totalMemory() - s_runtime.freeMemory();
	}
	
	/**
	 * in bytes
	 */
	public static float maxMemory()
	{
		return s_runtime.maxMemory();
	}
	
	private static final GlideProperty fRemoveCommandLineArgs = new GlideProperty("glide.security.remove_command_line_args", "-Dwrapper.key");


	@GlideScriptable
	public static float maxMemoryMB() {
		// Math.rint rounds to the nearest whole megabyte, with halves going to the even neighbour,
		// so 2.5 becomes 2.
		return (float) Math.rint(s_runtime.maxMemory() /MB);
	}
	
	/**
	 * The amount of memory allocated for the process.
	 */
	@GlideScriptable
	public static float totalMemoryMB() {
		return (float) Math.rint(s_runtime.totalMemory() /MB);
	}
	
	/**
	 * The amount of memory currently used.
	 */
	@GlideScriptable
	public static float usedMemoryMB() {
		return (float) Math.rint(usedMemory()/MB); 
	}
	
	/**
	 * Memory left that's available
	 */
	public static float availableMemoryMB() {
		long total = s_runtime.totalMemory();
		//how we can grow
		long max = s_runtime.maxMemory();
		long free = s_runtime.freeMemory();
		// free is the unused space inside the current allocation and max-total is the room the
		// heap can still grow; max 1024 MB, total 512 MB and free 100 MB give 612.
		return (float) Math.rint((free + (max-total)) / MB);
	}
	
	/**
	 * How much of the allocated memory is free - 100% is good.  Low # is cause for concern.
	 */
	@GlideScriptable
	public static float memoryPercentFree() {
		float total = s_runtime.totalMemory();
		float free = s_runtime.freeMemory();
		// Both operands are floats, so the quotient keeps its fraction; 128 MB free of 512 MB
		// allocated gives 25.
		float answer = free / total * 100;
		return (float) Math.rint(answer);
	}
	
	/**
	 * Of the memory that we could potentially use, how much have we used.
	 */
	public static float memoryPercentUsed() {
		float total = s_runtime.maxMemory();
		float used = s_runtime.totalMemory();
		// Measures the allocated heap, not the occupied part, against the ceiling; 512 MB
		// allocated of 2048 MB max gives 25.
		float answer = used /total * 100f;
		return (float) Math.rint(answer);
	}
	
	/**
	 * Out of what we ideally have, how much of it is used (as opposed to free).
	 */
	public static float memoryPercentUsedOfMax() {	
		// Unlike memoryPercentUsed, this counts only occupied memory; 256 MB used of 1024 MB max
		// gives 25.
		return (float) Math.rint(usedMemory()/maxMemory() * 100);
	}
	
	/**
	 * return true if running windows
	 */
	@GlideScriptable
	public static final boolean isWindows() {
		boolean answer = false;
		String name = System.getProperty("os.name");
		if (name.indexOf("Windows") > -1)
			answer = true;
		return answer;
	}

	public static final boolean isUnix() {
		// False for Windows and for any name that none of the listed checks matches.
		if (!(isLinux() || isFreeBSD() || isSolaris() || isSunOS() || isAIX() || isHPUX() || isMacOSX())) {
			return false;
		}
		return true;
	}
	
	/**
	 * return true if running on Linux
	 */
	public static final boolean isLinux() {
		return System.getProperty("os.name").indexOf("Linux") > -1;
	}	
	
	public static final boolean isFreeBSD() {
		return System.getProperty("os.name").indexOf("FreeBSD") > -1;
	}	

	public static final boolean isMacOSX() {
		return System.getProperty("os.name").indexOf("Mac OS X") > -1;
	}	

	public static final boolean isSolaris() {
		return System.getProperty("os.name").indexOf("SunOS") > -1;
	}	

	public static final boolean isSunOS() {
		return System.getProperty("os.name").indexOf("SunOS") > -1;
	}	

	public static final boolean isAIX() {
		return System.getProperty("os.name").indexOf("AIX") > -1;
	}	

	public static final boolean isHPUX() {
		return System.getProperty("os.name").indexOf("HP-UX") > -1;
	}	
	
	/**
	 * dumps the call stack for the current GlideVM
	 */
	public static void dumpStack()
	{
		// getpid returns -1 when /proc/self/status can't be read, so the signal is sent only where
		// that file works.
		int pid = getpid();
		if (!isUnix() || pid <= 0)
			return;
		ProcessRunner pr = new ProcessRunner();
		// SIGQUIT makes the JVM print a thread dump to its standard output, and the process keeps
		// running.
		pr.runCommand("kill -QUIT " + pid);
	}
	

	/**
	 * get the java opts command line string
	 */
	@GlideScriptable
	public static String getJavaOpts() {
		String args = "";
		try {
			// On Linux this file holds the process's arguments, each ending in a NUL character.
			File f = new File("/proc/self/cmdline");
			if (f.exists() && f.canRead()) {
				String contents = FileUtil.readCharacterFile(f);
								
				// Turning the NULs into newlines lets the split below yield one argument per
				// entry.
				contents = contents.replace('\000', '\n');
				ArrayList<String> opts = StringUtil.split(contents, "\n");
				//make sure we remove the header
				opts.remove(0);
								
				// Drops each argument that contains any configured substring.
				opts.removeIf(property -> canBeRemoved(property));
				args = StringUtil.join(opts, " ");
			}
		} catch (Exception e) {
		}
		// Any exception, including a missing /proc file, leaves the empty string.
		return args;
	}
	
	/**
	 * Matching is by substring, not equality, so an entry "-Dfoo" removes "-Dfoo=1" as well.
	 */
	private static boolean canBeRemoved(String property) {
		boolean flag = false;
		ArrayList<String> list = fRemoveCommandLineArgs.getArrayList();
		for (String item : list) {
			if (property.contains(item)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * return pid of the current process
	 */
	public static int getpid() {
		// Stays -1 if the file is absent or unreadable, has no Pid line, or its value fails to
		// parse.
		int answer = -1;
		try {
			File f = new File("/proc/self/status");
			if (f.exists() && f.canRead()) {
				ArrayList al = FileUtil.readLines(f);
				for (int i = 0; i < al.size(); i++) {
					String s = (String) al.get(i);
					// Status lines have the form "Key:\tvalue", so "Pid:\t4242" splits into "Pid:"
					// and "4242".
					ArrayList v = StringUtil.split(s, "\t");
					String key = (String) v.get(0);
					if (key.startsWith("Pid:")) {
						answer = Integer.parseInt((String) v.get(1));
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return answer;
	}
	
	/**
	 * write all the thread information to the mw, inside a <threads> node.
	 */
	public static void writeThreads(MarkupWriter mw) {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// find root thread group
		ThreadGroup parent = null;
		// Climbs to the root group so that enumerate sees the threads of every group, not just the
		// current one.
		while ((parent = group.getParent()) != null)
			group = parent;

		// activeCount is only an estimate, so the array is doubled to leave room for threads that
		// start in between; enumerate drops any threads that don't fit.
		Thread[] threads = new Thread[group.activeCount() * 2];
		int actCount = group.enumerate(threads);
		actCount = Math.min(actCount, threads.length);
		
		Element element = mw.open("threads");
		mw.setAttribute(element, "active", actCount);
		
		// Walks the whole array, skipping the null tail and any threads that ended after
		// enumeration.
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == null)
				continue;
			Thread thread = threads[i];
			if (!thread.isAlive())
				continue;
			try {
				ThreadGroup tg = thread.getThreadGroup();
				element = mw.createElement("thread", thread.getName());
				mw.setAttribute(element, "priority", thread.getPriority());
				if (tg != null)
					mw.setAttribute(element, "threadGroup", tg.getName());
				else
					mw.setAttribute(element, "threadGroup", "<null>");

				mw.setAttribute(element, "alive", thread.isAlive());
				mw.setAttribute(element, "daemon", thread.isDaemon());
				mw.setAttribute(element, "interrupted", thread.isInterrupted());
				mw.setAttribute(element, "threadId", Long.toString(thread.getId(), 10));
			} catch (Throwable e) {
				// Logging instead of rethrowing stops one failing thread from ending the whole
				// listing.
				Log.error(e.getMessage(), e);
			}
		}
		// Must pair with the open of "threads" above.
		mw.close("threads");
	}
	
	/**
	 * Write all information about the memory.  This can help track down 
	 * memory leaks.
	 */
	public static void writeMemory(MarkupWriter mw) {
		mw.createElement("system.memory.max", maxMemoryMB());
		mw.createElement("system.memory.total", totalMemoryMB());
		mw.createElement("system.memory.in.use", usedMemoryMB());
		mw.createElement("system.memory.pct.free", memoryPercentFree());
	}
	
	public static double getJavaVersion() {
		double result = 0;
		
		String ver = System.getProperty(JAVA_VERSION);
		Matcher mat  = JAVA_VERSION_EXTRACTOR.matcher(ver);
		// A version without three dot-separated numeric parts leaves the result at 0.
		if (mat.matches()) {
			double n1 = Double.parseDouble(mat.group(1));
			// Minor and patch parts become hundredths and ten-thousandths, so "1.8.0" gives 1 +
			// 0.08 + 0 = 1.08; the ordering holds only while both stay below 100.
			double n2 = Double.parseDouble(mat.group(2)) / 100;
			double n3 = Double.parseDouble(mat.group(3)) / (100*100);			
			result = n1 + n2 + n3;
		}
		
		return result;		
	}
	
	@GlideScriptable
	public static int getAvailableProcessors() {
		return s_runtime.availableProcessors();
	}    
    
    /**
     * Hashes the working directory path, so processes started in the same directory get the same
     * value; the absolute path is used instead when canonicalisation fails.
     */
    public static int getProcessHashcode()
    {
    	File f = new File(".");
    	String path = null;
    	try {
			path = f.getCanonicalPath();
		} catch (IOException e) {
			path = f.getAbsolutePath();
		}
    	return path.hashCode();
    }
    
	public static int getThreadCount() {
		int totalCount = 0;

		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// find root thread group
		ThreadGroup parent = null;
		while ((parent = group.getParent()) != null)
			group = parent;

		// Sized at 1.5 times the estimate; threads beyond the array are left out of the count.
		Thread[] threads = new Thread[(3 * group.activeCount()) / 2];

		int count = group.enumerate(threads);
		for (int i = 0; i < count; i++) {
			if (threads[i] == null)
				continue;

			if (!threads[i].isAlive())
				continue; // not alive

			totalCount++;
		}

		return totalCount;
	}  
	
}
