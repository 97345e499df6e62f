/*
 * Collects directory DNs grouped by an id and hands the whole batch to a subclass for
 * transformation, either blocking until it finishes or not. add() skips a DN already queued under
 * the same id and counts only new ones. transform(serverID) does nothing on an empty queue and
 * refuses asynchronous work when the semaphore's threads reach fMaxThreads. It always empties the
 * queue afterwards, so refused records are not kept.
 */
package com.glide.sys.ldap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.Semaphore;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractLDAPTransformQueue {
    protected HashMap fRecords = new HashMap();
    protected int fRecordCount = 0;
    protected boolean fWait = false;
    protected String fServerID;
    protected Semaphore fSemaphore;
    protected int fMaxThreads;

    protected LDAPLogger fLDAPLogger = LDAPLogger.getInstance();
    /**
     * Queues a dn under the given id.
     * 
     * @param id
     * @param dn
     * @return false if the dn is already queued for the id
     */
    @GlideScriptable
    public boolean add(String id, String dn) {
        ArrayList m = (ArrayList) fRecords.get(id);
        if (m == null) {
            m = new ArrayList();
            fRecords.put(id, m);
        }
        if (m.contains(dn)) {
            return false;
        }
        fRecordCount++;
        m.add(dn);
        return true;
    }

    public void setRecords(HashMap records) {
        fRecords = records;
    }

    public int getTotalCount() {
        return fRecordCount;
    }

    @GlideScriptable
    public boolean transform(String serverID) {
        boolean success = true;
        if (fRecords.size() == 0)
            return success;
        fServerID = serverID;
        // After setSynchronous() the call blocks in transformAndWait() and skips the thread-limit
        // check.
        if (fWait) {
            transformAndWait();
        } else {
            if (totalNumberOfTransformThreadsExceeded()){
                success =  false;
            }else {
            transform();
            }
        }
        // make sure we reset these
        fRecords = new HashMap();
        fRecordCount = 0;
        return success;
    }

    protected void setSemaphore(Semaphore semaphore) {
        fSemaphore = semaphore;
    }

    protected void setSemaphore(Semaphore semaphore, int maxThreads) {
        fSemaphore = semaphore;
        fMaxThreads = maxThreads;
    }

    protected abstract void transformAndWait();

    protected abstract void transform();

    public void setSynchronous() {
        fWait = true;
    }

    /**
     * Adds the semaphore's queue length to its max size and compares the total with fMaxThreads: 3
     * queued plus a size of 5 against a limit of 8 gives 8 >= 8, which counts as exceeded. If only
     * the one-argument setSemaphore() has been used, fMaxThreads stays 0, so any non-negative
     * total exceeds it.
     */
    protected boolean totalNumberOfTransformThreadsExceeded() {
        if (fSemaphore == null) {
            return false;
        }
        int totalThreads = fSemaphore.getQueueLength() + fSemaphore.getMaxSize();
        if (totalThreads >= fMaxThreads) {
            String errorMsg = "Too many open threads running for transform (max = " + fMaxThreads + "). Failed to process LDAP changes transform.";
            fLDAPLogger.logError(errorMsg, new Exception(errorMsg));
            return true;
        }
        return false;
    }
}
