/*
 * Reentrant lock for one name, built on the object's own monitor with a hold count, the owning
 * thread and the time of first acquisition. Waiters block in wait() until the count drops to zero,
 * and release0 wakes one of them. The maximum hold time comes from the property
 * glide.lock.max_lock_hold_ms.<name>, defaulting to 5000 ms.
 */
package com.glide.lock;

import com.glide.sys.cache.ICacheListener;
import com.glide.sys.cache.SynchronizedLRUCache;
import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.Log;

class JVMLockToken implements ICacheListener {
	private static final long DEFAULT_MAX_LOCK_HOLD = 5000;
    private static final GlideProperty NOTIFY_ON_FLUSH = new GlideProperty("glide.lock.notify_on_flush", true);

	private static final String MAX_HOLD_LOCK_NAME_PREFIX = "glide.lock.max_lock_hold_ms.";
	/**
	 * Memoizes the prefixed property name for up to ten lock names. incStats is overridden with an
	 * empty body.
	 */
	private static final SynchronizedLRUCache LOCK_NAME_CACHE = new SynchronizedLRUCache(10) {
		private static final long serialVersionUID = 1L;
		@Override
		protected void incStats(Object aAnswer,Object aKey) {}
	};

	private int fLocked;
	private Thread fLockedBy;
	private long fLockedAt;
	private final String fName;
	private final long fMaxLockHold;
	
	JVMLockToken(String aName) {
		fName = aName;
		fMaxLockHold = GlideProperties.getLong(getLockName(aName), DEFAULT_MAX_LOCK_HOLD);
	}
	
	synchronized void get() {
		try {
			if (fLockedBy == Thread.currentThread()) {
				++fLocked;
				return;
			}
			while (fLocked > 0) {
				wait();
			}
			fLocked++;
		    // Only the first acquisition stamps fLockedAt and reentrant gets leave it alone, so
		    // expiry counts from the outermost get.
		    fLockedAt = System.currentTimeMillis();
			fLockedBy = Thread.currentThread();
		} catch (InterruptedException e) {
			// Interrupted while waiting: keep waiting for the lock, then restore the interrupt status
			get();
			Thread.currentThread().interrupt();
		}
	}
	
	synchronized void release() {
		if (fLockedBy != Thread.currentThread())
			return;
		if (fLocked == 0)
			return;
		release0();
	}
	
	final synchronized boolean isExpired(long aNow) {
		if (fLocked <= 0)
			return false;
		// Example: a lock taken at 1000 ms with the 5000 ms default is expired when checked at
		// 6001 ms, because 5001 > 5000. At 6000 ms it is not expired.
		return aNow - fLockedAt > fMaxLockHold;
	}
	
	/**
	 * Skips the owner check that release does, so another thread can call it. Each call removes
	 * one level, so a count of 3 drops to 2.
	 */
	final synchronized void release0() {
		fLocked--;
		if (fLocked == 0) {
			fLockedBy = null;
			notify();
		}
	}
	
	final String getName() {
		return fName;
	}
	
	final synchronized boolean isLocked() {
		return fLocked > 0;
	}
	
    @Override
    public void notifyFlush() {
        if (fLocked <= 0) return;
        if (NOTIFY_ON_FLUSH.isFalse()) return;
        long now = System.currentTimeMillis();
        long age = Math.round((now - fLockedAt)/1000.0);
        Log.info("Acquired JVM lock token flushed from LRUCache: \"" + fName + "\", age: " + Long.toString(age) + "s, expired: " + Boolean.toString(isExpired(now)) + ", locked: " + Integer.toString(fLocked) + ", lockedBy: " + (fLockedBy == null ? "(null)" : fLockedBy.getName()) + ", lockedAt: "+Long.toString(fLockedAt)); 
    }

	private final String getLockName(String aName) {
		 String answer = (String)LOCK_NAME_CACHE.get(aName);
		 if (answer == null) {
			 answer = MAX_HOLD_LOCK_NAME_PREFIX + aName;
			 LOCK_NAME_CACHE.put(aName,answer);
		 }
		 return answer;
	}
}
