/*
 * Base for daemon worker threads that process a map of changes handed over by setList; subclasses
 * implement run and bracket their work with allocateSemaphore and releaseSemaphore, which do
 * nothing when no semaphore was set.
 */
package com.glide.sys.ldap;

import com.glide.util.IConstants;
import com.glide.util.ILDAPConstants;
import com.glide.util.Semaphore;

import java.util.HashMap;

public abstract class AbstractLDAPListenTransform extends Thread implements IConstants, ILDAPConstants {

	protected HashMap fList;
	protected Semaphore fSemaphore;
	
	public void setList(HashMap list) {
		fList = list;
	}

	public void setSemaphore(Semaphore semaphore) {
		fSemaphore = semaphore;

	}

	/**
	 * Daemon status is set before start, so these threads do not keep the JVM alive.
	 */
	public void startThread(String name) {
		setDaemon(true);
		setName(name);
		start();
	}

	@Override
	public abstract void run();

	protected void allocateSemaphore() {
		if (fSemaphore != null)
			fSemaphore.get();
	}

	protected void releaseSemaphore() {
		if (fSemaphore != null)
			fSemaphore.release();
	}
}
