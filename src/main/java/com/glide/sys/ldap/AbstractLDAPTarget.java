/*
 * Represents one configured LDAP import target, read from a record holding its name, filter, OU,
 * query field, active flag and optional map, and hands out entries one hashtable at a time. next()
 * either walks a list set by setRecordList(), looking up DN strings through the parent LDAP
 * object, or runs a result set for the target on first use and closes it when exhausted. loadMap()
 * picks the target's map or the configuration's default, creates it through the subclass and
 * installs it on the LDAP object.
 */
package com.glide.sys.ldap;

import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractLDAPTarget implements ILDAPConstants, IConstants {
    protected AbstractLDAPConfig fConfig;
    protected IGlideRecord fTarget;
    protected String fMappingID;
    protected AbstractLDAPMapping fMapping;
    protected AbstractLDAP fLDAP;
    protected String fTableName;
    protected String fMatchName;
    protected LDAPResultSet fResultSet;
    protected ArrayList fListenerList;
    protected int fListenerIndex;
    protected DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.LDAP_DEBUG_PROPERTY, this.getClass().getSimpleName());

    public void setRecordList(ArrayList list) {
        fListenerList = list;
        fListenerIndex = 0;
    }

    public String getTableName() {
        return fTableName;
    }

    /**
     * Calls loadMap() each time, which resolves the mapping id again and reinstalls the mapping on
     * fLDAP.
     */
    public String getMatchName() {
        loadMap();
        return fMatchName;
    }

    public AbstractLDAPMapping getMapping() {
        loadMap();
        return fMapping;
    }

    public String getName() {
        return fTarget.getValue("name");
    }

    public boolean active() {
        // A target is active only when both its own flag and its configuration are active.
        return fTarget.getBooleanValue("active") && fConfig.active();
    }

    public String getInitialQuery() {
        return fTarget.getValue("filter").trim();
    }

    public String getRDN() {
        return fTarget.getValue("ou");
    }

    public String getQueryField() {
        return fTarget.getValue("query_field");
    }

    public AbstractLDAPConfig getConfig() {
        return fConfig;
    }

    public String getID() {
        return fTarget.getValue("sys_id");
    }

    protected abstract AbstractLDAPMapping getLDAPMapping();

    protected void loadMap() {
        String mID = fTarget.getValue("map");

        // The target's own map takes precedence; a nil value falls back to the configuration's
        // mapping id.
        if (!StringUtil.nil(mID)) {
            fMappingID = mID;
        } else
            fMappingID = fConfig.getMappingID();
        // now lets try to load that mapping
        fMapping = getLDAPMapping();
        fMapping.setID(fMappingID);
        fLDAP.setMapping(fMapping);
        fMatchName = fMapping.getCoalesceName();
    }

    /**
     * Adds at most maxResults records, except that a maxResults of 0 or less still yields one
     * record when any exists, because the limit is checked after adding: with maxResults 0,
     * samples becomes 1, which is >= 0. Clearing fResultSet afterwards makes the next next() start
     * a fresh query.
     */
    public void getSampleData(ArrayList answer, int maxResults) {
        // get the converted samples
        int samples = 0;
        Hashtable lRecord;
        while ((lRecord = next()) != null) {
            answer.add(lRecord);
            samples++;
            if (samples >= maxResults) {
                if (fResultSet != null) {
                    fResultSet.close();
                }
                break;
            }
        }
        fResultSet = null;
    }

    public LDAPResultSet getResultSet() {
        LDAPResultSet lr = new LDAPResultSet();
        lr.setTarget(this);
        lr.setMapping(null);
        lr.query();
        return lr;
    }

    public Hashtable next() {
        // A record list set by setRecordList() takes over completely; no search runs while it is
        // non-null.
        if (fListenerList != null) {
            return nextListenerRecord();
        }
        if (fResultSet == null) {
            fResultSet = getResultSet();
        }

        Hashtable answer = fResultSet.next();

        if (answer == null) {
            fResultSet.close();
        }
        return answer;
    }

    protected Hashtable nextListenerRecord() {

        if (fListenerIndex >= fListenerList.size()) {
            return null;
        }

        Object dnObj = fListenerList.get(fListenerIndex);

        if (dnObj instanceof String) {
            // String entries are DNs fetched one at a time from the server; any other entry must
            // already be a Hashtable. The index advances in both cases.
            String dn = (String) fListenerList.get(fListenerIndex++);
            return fLDAP.getLDAPRecord(dn, false);
        }
        return (Hashtable) fListenerList.get(fListenerIndex++);
    }

}
