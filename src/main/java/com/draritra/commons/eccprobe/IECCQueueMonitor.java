/*
 * Monitor a worker receives through setMonitor: JMX registration, debug output, name, thread and
 * debug limits.
 */
package com.draritra.commons.eccprobe;

public interface IECCQueueMonitor {

	public void registerJMX();
	public void debug(String err);
	public String getMonitorName();
	public int getMaxThreads();
	public boolean isDebugging();
	public int getDebugLevel();
}
