package com.glide.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Thread dumps.
 */
public class ThreadUtil {

	/**
	 * Writes every live thread with its state and stack, each line starting with indent.
	 */
	public static void writeThreads(Writer w, String indent) throws IOException {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			w.write(indent + "\"" + t.getName() + "\" " + (t.isDaemon() ? "daemon " : "") + t.getState() + "\n");
			for (StackTraceElement s : e.getValue())
				w.write(indent + "    at " + s + "\n");
			w.write("\n");
		}
	}
}
