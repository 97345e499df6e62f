package com.glide.util;

import java.util.LinkedList;

/**
 * Queue with blocking {@link #take} and {@link #put} methods
 */
public class BlockingFIFO {
   
   /**
    * The F max size
    */
   private int fMaxSize;
   /**
    * The F monitor
    */
   private Boolean fMonitor;
   /**
    * The F fifo
    */
   private LinkedList fFIFO;
   /**
    * The F take waiting
    */
   private int fTakeWaiting;
   /**
    * The F put waiting
    */
   private int fPutWaiting;
   
   
   /**
    * Instantiates a new Blocking fifo.
    */
   public BlockingFIFO() {
      this(0);
   }
   
   /**
    * Instantiates a new Blocking fifo.
    *
    * @param size the size
    */
   public BlockingFIFO(int size) {
      fMaxSize = size;
      fMonitor = new Boolean(true);
      fFIFO = new LinkedList();
      fTakeWaiting = 0;
      fPutWaiting = 0;
   }
   
   /**
    * Put void
    *
    * @param o the o
    */
   public void put(Object o) {
      synchronized(fMonitor) {
         boolean interrupted = false;
         fPutWaiting++;
         while (fMaxSize > 0 && fFIFO.size() >= fMaxSize) {
            try {
               fMonitor.wait();
            } catch (InterruptedException ie) {
               Log.error("BlockingFIFO put() interrupted!");
               interrupted = true;
            }
         }
         fPutWaiting--;
         fFIFO.add(o);
         if (fTakeWaiting > 0) {
            fMonitor.notifyAll();
         }
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
   }
   
   /**
 * Take object
 *
 * @return the object
 * @throws InterruptedException the interrupted exception
 */
public Object take() throws InterruptedException {
      synchronized (fMonitor) {
         Object result = null;
         fTakeWaiting++;
         while (fFIFO.size() == 0) {
            fMonitor.wait();
         }
         fTakeWaiting--;
         result = fFIFO.removeFirst();
         if (fPutWaiting > 0) {
            fMonitor.notifyAll();
         }
         return result;
      }
   }
   
   /**
    * Clear void
    */
   public void clear() {
      synchronized (fMonitor) {
         fFIFO.clear();
      }
   }
   
   /**
    * Size int
    *
    * @return the int
    */
   public int size() {
      synchronized (fMonitor) {
         return fFIFO.size();
      }
   }
}
