package com.glide.util;

import java.util.Arrays;
import java.util.Date;

/**
 * Semaphore. Cover for java.util.concurrent.Semaphore and adds some extra
 * behavior.
 */
public class Semaphore extends java.util.concurrent.Semaphore {
	private String[] fNames; // THREAD MUST HOLD LOCK TO USE.
	private String[] fThreads; // THREAD MUST HOLD LOCK TO USE.
	private Date[] fStarted; // THREAD MUST HOLD LOCK TO USE.
	private volatile int fMaxSize; // lots of reader, iterating, thread, doesn't
									// hold lock...
	private int fMaxConcurrency;
	private boolean fQuiet;
	private static final long serialVersionUID = 1084362241155971314L;

	/**
	 * C'tor.
	 * 
	 * @param size The size of the semaphore. E. g., the number of permits
	 *        available.
	 */
	public Semaphore(int size) {
		super(size, true);
		init(size);
	} // c'tor

	/**
	 * C'tor.
	 * 
	 * @param size The size of the semaphore. E. g., the number of permits
	 *        available.
	 * @param fair A flag controls the fairness. See comments in
	 *        {@link java.util.concurrent.Semaphore} for details.
	 */
	public Semaphore(int size, boolean fair) {
		super(size, fair);
		init(size);
	} // c'tor

	private void init(int size) {
		fMaxSize = size;
		fNames = new String[size];
		fThreads = new String[size];
		fStarted = new Date[size];
	} // init

	/**
	 * Acquire a semaphore. The latter two params are used mainly for
	 * diagnosing.
	 * 
	 * @param trans Transaction that is calling get().
	 * @param name The name of the thread that's acquiring.
	 * @param threadName The thread that's acquiring.
	 * @return True if a permit is assigned, false otherwise.
	 */
	public boolean get(ICancellable trans, String name, String threadName) {
		if (get(trans)) {
			registerPermitOwner(name, threadName);
			return true;
		}
		return false;
	}

	/**
	 * Acquire a semaphore, blocking until a permit is available.
	 * 
	 * @param trans Transaction that is calling get() so we can check for
	 *        cancellation. Null means we don't have a checker object available.
	 * @return True if a permit was gotten, false if transaction was cancelled
	 *         or calling thread was interrupted.
	 */
	public boolean get(ICancellable trans) {
		try {
			acquire(); // blocks until permit is available
			return true;
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt(); // reset flag
			if (trans != null)
				trans.cancelIfRequested();
			return false;
		} // try
	} // get

	/**
	 * Acquire without providing a checker object for cancellation.
	 */
	public boolean get() {
		return get(null);
	} // get

	/**
	 * Grab a permit, blocking until one is available, and track the
	 * concurrency level.
	 */
	@Override
	public void acquire() throws InterruptedException {
		super.acquire(); // block on the base class method
		trackConcurrency(); // but track how busy we've been
	} // acquire

	@Override
	public void acquireUninterruptibly() {
		throw new UnsupportedOperationException("acquireUninterruptibly() not supported in Glide");
	} // acquireUninterruptibly

	/**
	 * Return the current number of permits.
	 */
	public int getCount() {
		return availablePermits();
	} // getCount

	/**
	 * Release ownership.
	 * 
	 * @param name The name of the thread that's releasing.
	 * @param threadName The thread that's releasing.
	 */
	public void release(String name, String threadName) {
		// the owner's slot is freed first, so the thread the permit goes to finds one
		unregisterPermitOwner(name, threadName);
		release();
	} // release

	/**
	 * Log the message unless quiet.
	 * 
	 * @param msg The message.
	 */
	public void log(String msg) {
		if (fQuiet)
			return;
		Log.info(msg);
	} // log

	/**
	 * Return names array.
	 * 
	 * @return The names array
	 */
	public synchronized String[] getNames() {
		return fNames;
	} // getNames

	/**
	 * Return thread names array.
	 * 
	 * @return The thread names array
	 */
	public synchronized String[] getThreadNames() {
		return fThreads;
	} // getThreadNames

	/**
	 * Return start dates array.
	 * 
	 * @return The start dates array
	 */
	public synchronized Date[] getStartDates() {
		return fStarted;
	} // getStartDates

	/**
	 * Set the quiet level so that we can use logs without logging them.
	 * 
	 * @param q The new quiet level.
	 */
	public void setQuiet(boolean q) {
		fQuiet = q;
	} // setQuiet

	/**
	 * Return the max concurrency level since the beginning of time.
	 * 
	 * @return The max concurrency level since the beginning of time.
	 */
	public int getMaxConcurrency() {
		return fMaxConcurrency;
	} // getMaxConcurrency

	/**
	 * Return the max size of this semaphore.
	 * 
	 * @return The max size
	 */
	public int getMaxSize() {
		return fMaxSize;
	} // getMaxSize

	/**
	 * Set the size of the semaphore.
	 * 
	 * @param newSize The new semaphore max size
	 */
	synchronized public void setMaxSize(int newSize) {
		if (newSize == fMaxSize)
			return;
		if (newSize < fMaxSize) {
			reducePermits(fMaxSize - newSize);
			fMaxSize = newSize;
		} // if
		else {
			int increasedPermits = newSize - fMaxSize;
			fMaxSize = newSize;
			while (increasedPermits-- > 0)
				release();
			fNames = Arrays.copyOf(fNames, fMaxSize);
			fThreads = Arrays.copyOf(fThreads, fMaxSize);
			fStarted = Arrays.copyOf(fStarted, fMaxSize);
		} // else
	} // setMaxSize

	/**
	 * This is called once a new acquire is given, in order to reflect the new
	 * depth in tracking.
	 */
	private void trackConcurrency() {
		int depth = fMaxSize - availablePermits();
		fMaxConcurrency = Math.max(depth, fMaxConcurrency);
	} // trackConcurrency

	/**
	 * Record the thread which has a permit.
	 */
	synchronized private void registerPermitOwner(String name, String threadName) {
		if (name == null || threadName == null)
			return;
		for (int i = 0; i < fNames.length; i++)
			if (fNames[i] == null) {
				fNames[i] = name;
				fThreads[i] = threadName;
				fStarted[i] = new Date();
				break;
			} // if
	} // registerPermitOwner

	/**
	 * Un-record the thread which has a permit.
	 */
	synchronized public void unregisterPermitOwner(String name, String threadName) {
		if (name == null || threadName == null)
			return;
		for (int i = 0; i < fNames.length; i++)
			if (name.equals(fNames[i]) && threadName.equals(fThreads[i])) {
				fNames[i] = null;
				fThreads[i] = null;
				fStarted[i] = null;
				break;
			} // if
	} // unregisterPermitOwner

	private class ArraysCopy {
		String[] names;
		String[] threadNames;

		ArraysCopy() {
			names = Arrays.copyOf(fNames, fNames.length);
			threadNames = Arrays.copyOf(fThreads, fThreads.length);
		} // c'tor
	} // ArraysCopy

	synchronized private ArraysCopy copyArrays() {
		return new ArraysCopy();
	} // copyArrays

	/**
	 * Returns whether the given thread and name has a permit.
	 * 
	 * @return True if they do, false otherwise.
	 */
	public boolean ownsPermit(String name, String threadName) {
		boolean hasSemaphore = false;
		ArraysCopy arraysCopy = copyArrays();
		for (int i = 0; i < arraysCopy.names.length; i++)
			if (name.equals(arraysCopy.names[i]) && threadName.equals(arraysCopy.threadNames[i])) {
				hasSemaphore = true;
				break;
			} // if
		return hasSemaphore;
	} // ownsPermit
} // class Semaphore
