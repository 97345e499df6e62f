/*
 * Background thread that times one operation for an LDAPTimer: it starts on construction,
 * remembers the thread that created it, and after the timeout marks the timer interrupted and
 * interrupts that thread unless shutdown() came first.
 */
package com.glide.sys.ldap;

public class LDAPTimeKeeper extends Thread {
    long timeout;
    long timerStart;
    Thread parent;
    String fName;
    String fStatus;
    boolean shutdown = false;
    private LDAPTimer fTimer;
    
    /**
     * Must be built on the thread to be timed, since that thread is the one later interrupted.
     */
    LDAPTimeKeeper(LDAPTimer timer,long timeoutMillis,String name) {
        parent= Thread.currentThread();
        timeout=timeoutMillis;
        
        fName = name;
        fTimer = timer;
        
        start();
    }

    
    /**
     * Synchronized with the final check in run, so a shutdown lands either before that check or
     * after the interrupt, never between.
     */
    public synchronized void shutdown()  {
        shutdown = true;
    }
    
    // Sleeps for the timeout, then interrupts the creating thread unless shut down first.
    @Override
    public void run()    {
        setName(fName);
        long waitTime;
        
        timerStart = System.currentTimeMillis();
        
        waitTime = timeout;
        
        while (waitTime > 0) {
            try {
                fStatus = "sleeping";
                sleep(waitTime);
            }
            catch (InterruptedException ie) {
                if (shutdown)
                    break;
            }
            
            // Remaining time is recomputed from the start, so an interrupt that is not a shutdown
            // only resumes the wait: a 5000 ms timeout woken at 2000 ms sleeps 3000 ms more.
            waitTime = timeout - (System.currentTimeMillis() - timerStart);
            
        }
        fStatus = "popped";

        synchronized (this) {
            if (!shutdown && parent.isAlive()) {
                fStatus = "parent iterrupted";
                fTimer.setInterruped();
                parent.interrupt();
            }
        }
    }
}
