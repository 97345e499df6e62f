package com.glide.util;

import java.util.LinkedList;

/**
 * This class allows you to use a counted-semaphore with each request being 
 * acquired in a first-in first-out fashion. Using this implementation 
 * ensures fairness.
 */
public class FairSemaphore {
    /**
     * fCurrent counts permits granted and not yet released. fFIFO holds waiting Tokens in arrival
     * order.
     */
    private int fLimit;
    private int fCurrent;
    private LinkedList fFIFO;
    /**
     * Guards fCurrent, fFIFO and fLimit updates. Waiting happens on each Token's own monitor
     * instead.
     */
    private Boolean fMonitor = new Boolean(true);

    /**
     * Constructor for FairSemaphore
     * @param limit The maximum number of concurrently acquired permits.
     */
    public FairSemaphore(int limit) {
        fCurrent = 0;
        setLimit(limit);
        fFIFO = new LinkedList();
    }

    /**
     * Acquires a lock on a single permit.
     * @return Returns whether or not the acquisition was successful.
     */
    public boolean acquire() {
        return acquire(1);
    }

    /**
     * Given a number of permits required, will attempt acquisition or block.
     * @param permits An integer representing the number of permits being requested.
     * @throws IllegalArgumentException Thrown whenever requested permits
     * are less than 1 or greater than the semaphore limit.
     * @return Returns whether or not the acquisition was successful.
     */
    public boolean acquire(int permits) {
        if (permits < 1) {
            throw new IllegalArgumentException("FairSemaphore acquire() " + 
            "invoked with < 1 permit!");
        }

        // A request above the limit could never be granted and would block every request queued
        // behind it.
        if (permits > fLimit) {
            throw new IllegalArgumentException("FairSemaphore acquire() " + 
            "invoked with permits > limit!");
        }

        Token t = new Token(permits);
        synchronized(fMonitor) {
            fFIFO.add(t);
            dispatch();
        }

        // Waits outside fMonitor so that other threads can release. If dispatch already granted
        // the token, this returns at once. It returns false if the thread is interrupted while
        // waiting.
        return t.acquire();
    }

    /**
     * Releases a single acquired permit.
     * @see #release(int permits)
     */
    public void release() {
        release(1);
    }

    /**
     * Releases acquired permits, typically from a finally block:
     * <pre>
     * for (int k = 0; k < 20; ++k) {<br>
     * 	try {<br>
     *		try {<br>
     * 			if (semaphore.acquire()) {<br>
     * 				// do expensive and error-prone stuff<br>
     * 			}<br>
     *  	} catch (Exception exception) {<br>
     *			// handle exception <br>
     *		} finally {<br>
     *			semaphore.release();<br>
     *		}<br>
     * 	} catch (Exception exception) {<br> 
     * 		// handle exception <br>
     * 	}<br>
     * }<br>
     * </pre>
     * 
     * The above code ensures that the acquisition count at the end of the 
     * loop will be zero before proceeding.
     *
     * @param permits An integer representing the number of permits being released.
     * @throws IllegalArgumentException Thrown whenever deactivated permits
     * are less than one or greater than current acquired permits.
     * @see #acquire(int permits)
     */
    public void release(int permits) {
        if (permits < 1) {
            throw new IllegalArgumentException("FairSemaphore release() " + 
            "invoked with < 1 permit!");
        }

        if (fCurrent < permits) {
            throw new IllegalArgumentException("FairSemaphore release() " + 
            "invoked with permits > current!");
        }

        synchronized(fMonitor) {
            // Freed permits are handed straight to waiting tokens.
            fCurrent -= permits;
            dispatch();
        }
    }

    /**
     * Grants permits to waiting Tokens in FIFO order while they fit within the limit.
     * As many waiting Tokens are reactivated as possible.
     */
    private void dispatch() {
        boolean working = true;
        while (working && fFIFO.size() > 0) {
            Token t = (Token) fFIFO.getFirst();
            // Only the head is considered, which preserves arrival order. Example: with limit 5,
            // current 3 and queue [3, 1], neither is granted until current drops to 2. A head
            // asking for more than a limit lowered after it queued is granted once none are held.
            if (fCurrent + t.getPermits() <= fLimit || fCurrent == 0) {
                fFIFO.removeFirst();
                fCurrent += t.getPermits();
                // fCurrent must be updated before this call, because release() sets the token's
                // permit count to 0.
                t.release();
            } else {
                working = false;
            }
        }
    }

    /**
     * Sets the permit limit.
     * @param limit An integer representing the maximum number of permits 
     * that can be acquired.
     * @throws IllegalArgumentException Thrown when the limit is less than 1.
     */
    public void setLimit(int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("FairSemaphore limit must " + 
            "be >= 1!");
        }
        synchronized(fMonitor) {
            // Permits already granted are not revoked. A raised limit lets waiters in at once; the
            // constructor sets the limit before the queue exists.
            fLimit = limit;
            if (fFIFO != null)
                dispatch();
        }
    }

    /**
     * Gets the current permit limit.
     * @return An integer corresponding to the maximum number of usable permits.
     */
    public int getLimit() {
        return fLimit;
    }

    /**
     * Gets the number of currently acquired permits.
     * @return An integer corresponding to the number of acquired permits.
     */
    public int getCurrent() {
        return fCurrent;
    }

    /**
     * This class is used internally for FairSemaphore.
     * @see com.glide.util.FairSemaphore
     */
    private static class Token {
        private int fPermits;
        private Boolean fMonitor;

        private Token(int permits) {
            fPermits = permits;
            fMonitor = new Boolean(true);
        }

        private boolean acquire() {
            synchronized(fMonitor) {
                boolean result = false;
                try {
                    // A permit count of zero is the grant signal. Looping covers spurious wakeups.
                    while (fPermits > 0) {
                        fMonitor.wait();
                    }
                    result = true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return result;
            }
        }

        private void release() {
            synchronized(fMonitor) {
                fPermits = 0;
                fMonitor.notifyAll();
            }
        }

        private int getPermits() {
            return fPermits;
        }
    }
}
