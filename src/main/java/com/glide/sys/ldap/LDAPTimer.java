/*
 * Puts a time limit on an operation: start launches an LDAPTimeKeeper that interrupts the calling
 * thread after the configured seconds, end stops it, and isInterrupted reports whether the keeper
 * fired. start and end must be paired, since start does nothing while a keeper is held.
 */
package com.glide.sys.ldap;

public class LDAPTimer {
    private int             fTimeOut;
    private String          fOperation;
    private LDAPTimeKeeper  fTimer;
    private boolean         fInterrupted;
    
    public LDAPTimer(int timeout) {
        // Timeouts are given in seconds and held in milliseconds, so 30 becomes 30000; setTimeOut
        // takes effect at the next start.
        fTimeOut = timeout*1000;
    }

    public void setTimeOut(int timeout) {
        fTimeOut = timeout*1000;
    }
    
    public void start(String operation)         {
        if (fTimer != null)
            return;
            
        fOperation = operation;
        fInterrupted = false;
        // The keeper is created on the calling thread, which makes that thread the one interrupted
        // on timeout.
        fTimer = new LDAPTimeKeeper(this,fTimeOut,fOperation);
    }

    public void end()        {
        if (fTimer == null)
            return;
            
        if (fTimer.isAlive()) {
            fTimer.shutdown();
            fTimer.interrupt();
        }
        
        fTimer = null;
    }

    public boolean isInterrupted()                  {
        return fInterrupted;
    }

    public void setInterruped()                {
        fInterrupted = true;
    }

    public void checkInterrupted()                        {
        // interrupted() clears the flag. It is restored only if the keeper did not cause it.
        // fInterrupted is reset when a new operation starts.
        if (!Thread.interrupted())
            return;
            
        if (isInterrupted())
            return;

        Thread.currentThread().interrupt();
    }
}
