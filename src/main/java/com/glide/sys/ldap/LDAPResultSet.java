/*
 * Reads the entries of an LDAP search one record at a time, breaking a large search into smaller
 * queries when a batch fills up and reloading any DN whose entries came back split. Callers
 * configure it with setTarget (or setConfig before setMapping, since fLDAP comes from the config),
 * call query(), call next() until it returns null, then close(). next() reads the current result
 * through a one-record lookahead. When that result is used up, checkNibble pushes a narrower
 * LDAPNibbler onto fNibblers, reissues the current query, or pops back, and the read ends when the
 * connection drops or only the first nibbler is left at its end. DNs found split are kept in
 * fPhase2 and fetched one by one once the result stream runs dry.
 */
package com.glide.sys.ldap;

import com.glide.util.ILDAPConstants;
import com.glide.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class LDAPResultSet implements ILDAPConstants {
    protected LDAPLogger fLDAPLogger    = LDAPLogger.getInstance();
    
    /**
     * Stack of nibblers: the last element is the active one whose query drives getRecords, and the
     * first is never removed.
     */
    private ArrayList       fNibblers;
    private String          fQueryField;
    private AbstractLDAPConfig     fConfig;
    private AbstractLDAP           fLDAP;
    private AbstractLDAPResult     fResults;
    private String          fRDN;
    /**
     * Records handed out from the current result, counting skipped ones; reset by getRecords and
     * compared with the max-record limit to spot a full batch.
     */
    private long            fProcessed;
    private AbstractLDAPMapping    fMapping;
    private Hashtable       fNextRecord;
    /**
     * One-record lookahead: the last entry read but not yet returned, kept so the following entry
     * can be checked for the same DN.
     */
    private Hashtable       fQueuedRecord;
    /**
     * DN strings of entries found split across consecutive results, drained in the order they were
     * found.
     */
    private ArrayList       fPhase2 = new ArrayList();

    public void query()    {
        fNibblers = new ArrayList();

        LDAPNibbler lb = new LDAPNibbler(true);
        lb.setQueryField(fQueryField);
        fNibblers.add(lb);
        getRecords();
    }
    
    public Hashtable next() {        
        // Each time the current result is used up, checkNibble either signals the end, making
        // next() return null, or issues another query to read from.
        while (!hasMore()) {
            if (checkNibble())
                return null;
        }        
        
        return fNextRecord;
    }

    private boolean hasMore() {
        if (fResults == null)
            return false;
        try {               
            LDAPNibbler lb;

            do {
                fNextRecord = getNextCompleteRecord();
                if (fNextRecord == null)
                    fNextRecord = getNextPhase2Record();
                
                if (fNextRecord == null)
                    return false;
                fProcessed++;
                // Under paging each record is returned as read; otherwise records whose DN the
                // current nibbler reports as processed are skipped.
                if (fResults.paging())
                    return true;                
                lb=getCurrentNibbler();
                // skip records the current nibbler has already processed
            } while (lb.processed(fNextRecord.get("dn")));
        }
        catch (Exception e) {
            // An exception ends only this result; next() then moves on through checkNibble.
            Log.error("LDAP exception retrieving results",e);
            return false;
        }
        return true;
    }

    // Phase 2 is to resubmit all of the DNs that were returned split into multiple records
    private Hashtable getNextPhase2Record()             {
        //if list is empty, return null else GET Record and return it.
        if (fPhase2.size() == 0)
            return null;
        
        String dn = (String) fPhase2.get(0);
        fPhase2.remove(0);
        
        return loadRecord(dn);
    }

    private Hashtable loadRecord(String dn)             {
        // setMapping clears the mapping on the shared LDAP object, so it is applied again here
        // before each single-DN lookup.
        fLDAP.setMapping(fMapping);
        return fLDAP.getLDAPRecord(dn,fMapping != null);
        
    }
    
    /**
     * Example: entries A, B, B, C give A on the first call; the second call sees B twice, adds B
     * to fPhase2, skips to C and, with nothing after C, returns C; the third call returns null, so
     * hasMore falls back to reloading B.
     */
    private Hashtable getNextCompleteRecord()               {        
        if (fQueuedRecord == null)
            fQueuedRecord = getNextLdapRecord();
        
        while (fQueuedRecord != null) {
            Hashtable nextRecord = getNextLdapRecord();
            
            // We now know we have a complete record
            if (nextRecord == null) {                
                Hashtable answer = fQueuedRecord;
                fQueuedRecord = null;
                return answer;
            }
            
            if (different(fQueuedRecord,nextRecord)) {
                Hashtable answer = fQueuedRecord;
                fQueuedRecord = nextRecord;
                return answer;
            }
            
            // We store the DN of the QueuedRecord for reload later
            String dn = (String) fQueuedRecord.get("dn");
            
            fPhase2.add(dn);
            
            //move to next record in same DN
            while (!different(fQueuedRecord,nextRecord))
                nextRecord = getNextLdapRecord();
            
            fQueuedRecord = nextRecord;
        }
        
        
        return null;
    }

    private boolean different(Hashtable r1,Hashtable r2)                    {
        // Null on either side counts as different, which is how the lookahead detects the end of
        // the stream.
        if (r1 == null || r2 == null)
            return true;
        
        String dn1 = (String) r1.get("dn");
        String dn2 = (String) r2.get("dn");
        
        if (!dn1.equals(dn2))
            return true;
        
        fLDAPLogger.logInfo("LDAP DN:" + dn1 + "(" + dn2 + ") was split into multiple records");
            
        return false;
        
    }

    private Hashtable getNextLdapRecord()               {
        /*
         * Returns null when no more records
         */
        Hashtable nextRecord;
        // Read errors are logged and treated like the end of the stream.
        try {
            if (!fResults.hasMore())
                return null;
            nextRecord = fResults.next();
        }
        catch (Exception e) {
            Log.error("LDAP exception retrieving results",e);
            return null;
        }
        return nextRecord;
    }

    private boolean checkNibble() {
        // A dropped connection ends the read.
        if (!fLDAP.connected())
            return true;
            
        // A batch counted exactly at the limit without server paging is taken as cut short, so the
        // range is narrowed; with a limit of 1000, reaching 1000 narrows, while 999 moves to the
        // next set.
        if (fProcessed == CommonLDAPUtil.getMaxRecords()    && !fResults.paging())
            return newNibbler();
        else
            return nextSet();
    }

    private boolean nextSet() {
        LDAPNibbler lb = getCurrentNibbler();

        // Pops nibblers that report atEnd; if the first nibbler is at its end, the whole read is
        // over.
        while (lb.atEnd()) {
            if (previousNibbler())
                return true;
            lb = getCurrentNibbler();      // can't rely on some instantiated var
        }
        getRecords();
        return false;
    }

    private boolean newNibbler() {
        LDAPNibbler lb = getCurrentNibbler();

        
        // new subquery
        if (!lb.canNibble())
            return nextSet();
            
        LDAPNibbler nb = lb.getNextNibbler();

        nb.setQueryField(fQueryField);
        // The child starts with its parent's processed state, which hasMore consults to skip
        // records already returned.
        nb.setProcessed(lb.getProcessed());
        fNibblers.add(nb);
        getRecords();
        return false;
    }

    private boolean previousNibbler() {
        // True here means nothing is left to pop.
        if (fNibblers.size() == 1)
            return true;
        fNibblers.remove(fNibblers.size()-1);
        return false;
    }

    private void getRecords() {
        LDAPNibbler lb = getCurrentNibbler();
        String filter = lb.getQuery();
        String msg = "LDAP Processing RDN "+fRDN+" and range "+filter;
        // The local logger shadows the field, so this message goes to the config's logger.
        ILDAPLogger fLDAPLogger;
        fLDAPLogger = fConfig.getLDAPLogger();
        fLDAPLogger.logInfo(msg);

        // Asks for at most the max-record count; fProcessed is reset so the next full-batch check
        // counts only this result.
        fResults = fLDAP.getMatching(fRDN,filter,true,CommonLDAPUtil.getMaxRecords());
        if (fResults!= null && fMapping != null)
            fResults.setMapping(fMapping);
        
        fProcessed = 0;
    }

    private LDAPNibbler getCurrentNibbler() {
        // Requires query() to have created fNibblers.
        return (LDAPNibbler) fNibblers.get(fNibblers.size()-1);
    }

    public void setQueryField(String name)                   {
        fQueryField = name;
    }
    
    public void setConfig(AbstractLDAPConfig config)                        {
        fConfig = config;        
        fLDAP = fConfig.getLDAP();        
    }

    public void setRDN(String rdn)                        {
        fRDN = rdn;
    }

    public void setMapping(AbstractLDAPMapping mapping)                        {
        fMapping = mapping;        
        fLDAP.setMapping(null);        
    }

    public void setTarget(AbstractLDAPTarget target)                                    {
        setRDN(target.getRDN());
        setQueryField(target.getQueryField());
        setConfig(target.getConfig());
        setMapping(target.getMapping());    
        // Runs after setConfig and setMapping, since it uses the fLDAP that setConfig assigns.
        fLDAP.setInitialQuery(target.getInitialQuery());
    }

    public void close()                       {
        if (fResults == null)
            return;
            
        fResults.close();
        // Nulling fResults makes later hasMore calls return false.
        fResults = null;
    }
}
