package com.glide.sys.cache;

import java.lang.ref.WeakReference;

/*
  If the flushed method is called in excess, say entries are being logged and removed,
  we do not want to KEEP flushing the cache on each request.  A better solution, one
  that does not penalize the unlucky user who first does the flush, is to have a thread
  monitor things.  The cache is cleared once it has been quiet for the quiet time,
  or at the latest after the max time.
  */

public class LazyFlushCache extends SynchronizedLRUCache implements IClearableCacheProvider
   {
   private static final int  SECOND = 1000;
   private static final int  QUIET_TIME = 60;
   private static final int  MAX_TIME = 300;

   private static final long serialVersionUID = 1L;

   private FlushMonitor fMonitor;

   public void clear()
      {
      ensureMonitor();
      // This does not clear now. It starts or reuses the monitor and resets its quiet count, so
      // repeated clears postpone the flush, though never past MAX_TIME.
      fMonitor.fQuietSeconds = 0;
      }

   private synchronized void ensureMonitor()
      {
      // A finished monitor is replaced, so a clear after a flush starts a new cycle.
      if ((fMonitor == null) || (!fMonitor.isAlive()))
         {
         fMonitor = new FlushMonitor();
         fMonitor.setName("glide.cache.flush." + getName());
         fMonitor.setDaemon(true);
         fMonitor.start();
         }
      }

   private void clearInternal()
      {
      super.clear();
      }

   private class FlushMonitor extends Thread
      {
      private WeakReference fCache;
      private volatile int  fQuietSeconds;
      private int           fMaxSeconds;

      FlushMonitor()
         {
         // The weak reference lets the cache be collected while the thread sleeps; nothing is
         // cleared then.
         fCache = new WeakReference(LazyFlushCache.this);
         }

      public void run()
         {
         // Clears after 60 quiet seconds, or at most 300 seconds after the monitor started.
         // Example: a clear every 30 s still flushes at 300 s.
         while ((fQuietSeconds < QUIET_TIME) && (fMaxSeconds < MAX_TIME))
            {
            try
               { sleep(SECOND); } catch (InterruptedException e) {}
            fQuietSeconds++;
            fMaxSeconds++;
            }
         LazyFlushCache c = (LazyFlushCache)fCache.get();
         if (c != null)
            c.clearInternal();
         }
      }
   }
