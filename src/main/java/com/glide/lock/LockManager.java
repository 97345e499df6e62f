/*
 * Keeps one JVMLockToken per name in a 100-entry JVMLockCache behind a single static instance. Its
 * constructor starts a daemon thread that frees expired locks once a second. Token lookup and the
 * expiry sweep both synchronize on that instance, so creating a token never overlaps a sweep.
 */
package com.glide.lock;

import com.glide.sys.cache.LRUCache;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.ThreadUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

class LockManager {
	private static final LockManager fThis = new LockManager();
	private static final String GLIDE_LOCK_CLEANER = "glide.lock.cleaner";

	private static final GlideProperty DUMP_THREADS_ON_EXPIRATION = new GlideProperty("glide.lock.dump_threads_on_expiration",false);
	private final LRUCache fLocks = new JVMLockCache(100);
	private class LockCleaner extends Thread {
		private LockManager fMyManager;
		private LockCleaner(LockManager aThis) {
			setDaemon(true);
			setName(GLIDE_LOCK_CLEANER);
			fMyManager = aThis;
		}
		
		@Override
        public void run() {
			try {
				while (true) {
					fMyManager.releaseExpired();
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				return;
			}
        }
		
	}
	
	private LockManager() {
		new LockCleaner(this).start();
	}
	
	static JVMLockToken get(String aName) {
		return fThis.getLock(aName);
	}
	
	/**
	 * Creates and caches a token the first time a name is used, so later callers with the same
	 * name share it while it stays cached.
	 */
	private synchronized JVMLockToken getLock(String aName) {
		JVMLockToken l = (JVMLockToken)fLocks.get(aName);
		if (l == null) {
			l = new JVMLockToken(aName);
			fLocks.put(aName, l);
		}
		return l;
	}
	
	private synchronized void releaseExpired() {
		Iterator it = fThis.fLocks.values().iterator();
		long now = System.currentTimeMillis();
		while (it.hasNext()) {
			JVMLockToken lt = ((JVMLockToken)it.next());
			if (lt.isExpired(now)) {
				String key = lt.getName();
				if (DUMP_THREADS_ON_EXPIRATION.isTrue()) {
				    Log.warnNoBroadcast("About to free stuck JVM lock: " + key);
	                StringWriter w = new StringWriter();
	                try {
	                    ThreadUtil.writeThreads(w,"");
	                } catch(IOException ex) {
	                	ex.printStackTrace();
	                }
	                Log.info("Dumping threads: \n" + w.toString() + "\n***Thread dump complete, releasing lock: " + key);
	            }
				// Drops a single hold level without checking the owner. A lock taken reentrantly
				// keeps its remaining levels and stays expired, so later sweeps release it again.
				lt.release0();
				Log.warnNoBroadcast("Freed stuck JVM lock: " + key);
			}			
		}
	}
}
