/*
 * Turns an LDAP search enumeration into a stream of hashtables, one per entry, for callers that
 * loop on next(). next() asks hasMore(), which pulls the following page from fPaging once the
 * current enumeration runs dry, and closes the results and context when no page is left.
 * formatResult() reads one SearchResult, resolves its DN and flattens each attribute into a
 * separator-joined string, base64 encoding binary ones. It passes values through the optional
 * mapping and adds dn and source keys. Attributes returned as a partial range are completed by
 * getAllValues(), which opens fresh connections from the parent LDAP's configuration and requests
 * successive ranges by DN.
 */
package com.glide.sys.ldap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public abstract class AbstractLDAPResult implements ILDAPConstants {
    /**
     * Current page of search results; checkPaging() replaces it with each new page and close()
     * nulls it.
     */
    protected NamingEnumeration fResults;
    protected AbstractLDAPMapping fMapping;

    // ldap context and paging variables
    protected InitialLdapContext fCtx;
    // Flag to know to close the fCtx
    protected boolean fCloseCtx = true;
    /**
     * Source of further result pages; when null, draining fResults ends the iteration.
     */
    protected LDAPPaging fPaging;
    // parent ldap
    protected AbstractLDAP fLdap;
    /**
     * Joins the values of a multivalued attribute, so values a and b become "a^b" by default;
     * getAllValues() splits the first range's joined string on it again before appending further
     * values.
     */
    protected String fSeparator = "^";
    /**
     * When set, entries yield only the dn and source keys and their attributes are never read.
     */
    protected boolean fDNValueOnly;

    private LDAPLogger fLDAPLogger = LDAPLogger.getInstance();

    /**
     * Parses a ranged attribute id of the form attr;range=start-end and steps it through
     * consecutive windows of the same size. For member;range=0-1499 the id is member and the
     * increment is 1500, so one incrementRange() gives member;Range=1500-2999. An open end such as
     * 0-* fails integer parsing and leaves the range invalid.
     */
    public class AttributeRange {
        protected String fAttrID;
        protected int fStart;
        protected int fEnd;
        protected boolean fValid;
        protected int fIncrement;

        public AttributeRange(String rangeID) {
            init(rangeID);
        }

        protected void init(String rangeID) {
            ArrayList parts = StringUtil.split(rangeID, ";");
            // An id that does not split into exactly two parts at each step returns early with
            // fValid false, so callers must check isValid().
            if (parts.size() != 2)
                return;
            fAttrID = (String) parts.get(0);
            ArrayList range = StringUtil.split((String) parts.get(1), "=");
            if (range.size() != 2)
                return;
            ArrayList rvs = StringUtil.split((String) range.get(1), "-");
            if (rvs.size() != 2)
                return;
            // check values
            try {
                fStart = (new Integer((String) rvs.get(0))).intValue();
                fEnd = (new Integer((String) rvs.get(1))).intValue();
                // A reversed range stays invalid; equal ends give an increment of 1.
                if (fStart > fEnd) {
                    return;
                }
                // The window size counts both ends: 0-1499 gives 1500.
                fIncrement = fEnd - fStart + 1;
                fValid = true;
            } catch (Exception e) {
            }
        }

        public Object getAttrID() {
            return fAttrID;
        }

        public void incrementRange() {
            fStart += fIncrement;
            fEnd += fIncrement;
        }

        public Object getRange() {
            return (new Integer(fStart)).toString() + '-' + (new Integer(fEnd)).toString();
        }

        public String getRangeAttrID() {
            return getAttrID() + ";Range=" + getRange();
        }

        public boolean isValid() {
            return fValid;
        }

    }

    /**
     * Wraps an already-run search; close() also closes the context unless setCloseCtx(false) was
     * called.
     */
    public AbstractLDAPResult(AbstractLDAP l, InitialLdapContext ctx, NamingEnumeration answer) {
        fCtx = ctx;
        fLdap = l;
        fResults = answer;
    }

    public void setfResults(NamingEnumeration fResults) {
        this.fResults = fResults;
    }

    public void setfCtx(InitialLdapContext fCtx) {
        this.fCtx = fCtx;
    }

    public void setCloseCtx(boolean closeCtx) {
        this.fCloseCtx = closeCtx;
    }

    public void setLDAP(AbstractLDAP ldap) {
        fLdap = ldap;
    }

    /**
     * Leaves results and context null, so hasMore() returns false until setfResults() supplies an
     * enumeration.
     */
    public AbstractLDAPResult(AbstractLDAP l) {
        fLdap = l;
    }

    public void setSeparator(String s) {
        fSeparator = s;
    }

    /**
     * Determine if there are more records
     * 
     * @return <code>true</code> if more records are available
     */
    public boolean hasMore() throws Exception {
        if (fResults == null) {
            return false;
        }
        try {
            // A drained enumeration, or one that throws anything but an interruption, falls
            // through to the next page. An interruption is rethrown so that a cancelled search
            // stops instead of paging on.
            boolean answer = fResults.hasMore();
            if (answer) {
                return answer;
            }
            return checkForPaging();
        } catch (InterruptedNamingException e) {
            // Callers should be aware of InterruptedNamingException
            throw e;
        } catch (Exception e) {
            return checkForPaging();
        }
    }

    /**
     * Checks for Paging results from the LDAPServer if the result is provided with paging information
     * 
     * @return true if paged results are remaining on the ldap server
     */
    protected boolean checkForPaging() {
        // Closing here releases the enumeration and context as soon as the last page is exhausted,
        // so callers that loop until next() returns null leave nothing open.
        boolean answer = checkPaging();
        if (!answer) {
            close();
        }
        return answer;
    }

    /**
     * Errors while closing are ignored. Both fields are nulled afterwards, so later hasMore()
     * calls return false and a second close() does nothing.
     */
    public void close() {

        try {
            if (fResults != null) {
                fResults.close();
            }
        } catch (NamingException e) {
        }
        try {
            // With fCloseCtx false the context is left open, but the reference is still dropped
            // below.
            if (fCloseCtx) {
                if (fCtx != null) {
                    fCtx.close();
                }
            }
        } catch (NamingException e) {
        }
        fResults = null;
        fCtx = null;
    }

    /**
     * Gets the next result in a table of values.
     * 
     * @return a hashtable of name value pairs or null
     */
    @GlideScriptable
    public Hashtable next() throws Exception {

        // Null marks the end of the results; a record that fails formatting also yields null here.
        if (!hasMore())
            return null;
        try {
            return formatResult();
        } catch (InterruptedNamingException e) {
            // Callers should be aware of InterruptedNamingException
            throw e;
        } catch (Exception e) {
            fLDAPLogger.logWarn("Exception formatting LDAP Result", e);
            return null;
        }
    }

    public void setMapping(AbstractLDAPMapping map) {
        fMapping = map;
    }

    protected abstract AbstractLDAP getLDAP();

    /**
     * Format an LDAP result
     */
    protected Hashtable formatResult() throws Exception {
        try {
            // hasMore() may have just swapped in a new page, so this check runs against the
            // current fResults.
            if (!fResults.hasMore()) {
                return null;
            }
            SearchResult sr = (SearchResult) fResults.next();

            // Get the distinguished name
            String dn = getDistinguishedName(sr);
            // Get the result
            Hashtable result = formatAttributes(dn, sr);

            if (result == null) {
                return null;
            }
            // dn and source are written after the attributes, so they replace any attribute of the
            // same name. They are also written before the mapping script runs, so the script can
            // read them.
            result.put("dn", dn);
            result.put("source", "ldap:" + dn);
            if (fMapping != null) {
                fMapping.runScript(result);
            }
            logLDAPResult(result);
            return result;
        } catch (InterruptedNamingException e) {
            fLDAPLogger.logWarn("Interrupted formatting LDAP results", e);
            // Callers should be aware of InterruptedNamingException
            throw e;
        } catch (NamingException e) {
            fLDAPLogger.logWarn("Exception formatting LDAP results", e);
            return null;
        } catch (Exception e) {
            fLDAPLogger.logWarn("Exception formatting LDAP results", e);
            return null;
        }
    }

    /**
     * If the object is not a Context or the call fails, the DN is taken from the exception message
     * as the trimmed text after its last colon: a message ending ": cn=x,dc=y" gives "cn=x,dc=y".
     * A nil message is returned unchanged.
     */
    protected String getDistinguishedName(SearchResult sr) {
        String dn = null;
        try {
            dn = ((Context) sr.getObject()).getNameInNamespace();
        } catch (Exception e) {
            fLDAPLogger.logWarn("Exception " + e.getClass().getName() + " getting distinquished name from LDAP context", e);
            dn = e.getMessage();
            if (!StringUtil.nil(dn)) {
                ArrayList list = StringUtil.split(dn, ":");
                dn = (String) list.get(list.size() - 1);
                dn = dn.trim();
            }
            fLDAPLogger.logWarn("Using the dn " + dn + " constructed with exception messsage " + e.getMessage());
        }
        return dn;
    }

    protected Hashtable formatAttributes(String dn, SearchResult sr) {
        // An empty table rather than null keeps the entry, so formatResult() still adds its dn and
        // source; the same holds when reading attributes fails.
        if (fDNValueOnly) {
            return new Hashtable();
        }
        try {
            return formatAttributes(dn, sr.getAttributes());
        } catch (Exception e) {
            fLDAPLogger.logError("Exception formatting LDAP attributes", e);
            return new Hashtable();
        }
    }

    /**
     * Builds one string per attribute id. Returns null when attrs is null or a non-interrupt
     * NamingException occurs, which makes formatResult() return null too.
     */
    public Hashtable formatAttributes(String dn, Attributes attrs) throws Exception {
        if (attrs == null) {
            return null;
        }
        boolean doRangeQuery = false;
        String rangeID = null;

        try {
            Hashtable results = new Hashtable();
            NamingEnumeration en = attrs.getAll();
            while (en.hasMore()) {
                Attribute attrib = (Attribute) en.next();
                String id = attrib.getID();
                // The match is case-sensitive and needs at least one character before ";range=";
                // if several attributes are ranged, only the last one's id is kept for
                // getAllValues().
                if ((id.indexOf(";range=") > 0)) {
                    rangeID = id;
                    doRangeQuery = true;
                }

                String sid = id.toLowerCase();
                StringBuffer values = new StringBuffer();

                // Both the lowercased and the original id are checked against the binary list, so
                // either spelling marks the attribute as binary.
                if (!fLdap.isBinaryAttribute(sid) && (!fLdap.isBinaryAttribute(id))) {
                    // Grab values for multivalued attributes
                    // Accounts for how an attribute can be specified as both
                    // multivalued and binary
                    NamingEnumeration e = attrib.getAll();
                    while (e.hasMore()) {
                        Object ldapObject = e.next();
                        String ldapValue = ldapObject.toString();
                        if (values.length() > 0) {
                            values.append(fSeparator);
                        }
                        values.append(ldapValue);
                    }
                } else {
                    // this is a binary attribute
                    Object objectSid = attrib.get();
                    if (objectSid instanceof byte[]) {
                        values.append(StringUtil.base64Encode((byte[]) objectSid));
                    } else
                        values.append(StringUtil.base64Encode(objectSid.toString()));
                }

                Object value = values.toString();
                // Without a mapping the value is stored under the raw attribute id, and
                // getAllValues() looks the ranged value up by that same id.
                if (fMapping == null) {
                    results.put(id, value);
                } else {
                    fMapping.addResult(results, id, value);
                }
            }
            if (doRangeQuery) {
                getAllValues(dn, rangeID, results);
            }
            return results;
        } catch (InterruptedNamingException e) {
            fLDAPLogger.logWarn("Interrupted formatting LDAP attributes", e);
            // Callers should be aware of InterruptedNamingException
            throw e;
        } catch (NamingException e) {
            fLDAPLogger.logError("Naming Exception formatting LDAP attributes", e);
        }
        return null;

    }

    /**
     * Replaces fResults with the next page; an absent page, an empty page or a NamingException
     * while probing it all count as no more results.
     */
    protected boolean checkPaging() {
        if (fPaging == null) {
            return false;
        }
        fResults = fPaging.next();
        if (fResults == null) {
            return false;
        }
        try {
            return fResults.hasMore();
        } catch (NamingException e) {
            return false;
        }
    }

    public void setPaging(LDAPPaging lp) {
        fPaging = lp;
    }

    /**
     * True only when a paging helper is set and it reports support.
     */
    public boolean paging() {
        if (fPaging == null)
            return false;
        return fPaging.isSupported();
    }

    public void setDNOnly(boolean b) {
        fDNValueOnly = b;
    }

    /**
     * Uses a fresh LDAP object from getLDAP() with the parent's configuration, and returns quietly
     * if setup gives no environment or the range id cannot be parsed. The first window's values
     * are split back into a list and the ranged key is removed. Each pass then opens new contexts,
     * looks up the escaped DN, advances the window and requests it, for example
     * member;Range=1500-2999 after member;range=0-1499. The loop ends once a returned id ends in
     * '*', and the gathered values are stored under the plain id, here member.
     */
    protected void getAllValues(String dn, String rangeID, Hashtable results) {
        // do a new ldap connection
        AbstractLDAP l = getLDAP();
        l.setConfig(fLdap.getConfig());
        Hashtable env = l.setup();
        if (env == null) {
            return;
        }
        AttributeRange ar = new AttributeRange(rangeID);
        if (!ar.isValid())
            return;
        // we got a range, so loop around and grab values
        String t = (String) results.get(rangeID);
        results.remove(rangeID);
        ArrayList attrValues = StringUtil.split(t, fSeparator);

        // do a lookup by dn value and look for specified range
        try {
            boolean done = false;
            while (!done) {
                InitialLdapContext lctx = new InitialLdapContext(env, null);
                DirContext ctx = null;
                try {
                ctx = new InitialDirContext(env);
                String dns = StringUtil.escapeLDAPDN(dn);
                ctx.lookup(dns);
                ar.incrementRange();
                String[] returnedAtts = { ar.getRangeAttrID() };
                // Specify the ids of the attributes to return
                Attributes attr = ctx.getAttributes(dns, returnedAtts);

                NamingEnumeration en = attr.getAll();
                while (en.hasMore()) {
                    Attribute attrib = (Attribute) en.next();
                    String id = attrib.getID();
                    NamingEnumeration e = attrib.getAll();
                    while (e.hasMore()) {
                        Object ldapObject = e.next();
                        String ldapValue = ldapObject.toString();
                        attrValues.add(ldapValue);
                    }
                    if (id.endsWith("*")) {
                        done = true;
                    }
                }
                } finally {
                    // The nested finally closes lctx even when closing ctx throws; both contexts
                    // are closed on every pass, including failed ones.
                    try {
                        if (ctx != null) {
                            ctx.close();
                        }
                    } finally {
                        lctx.close();
                    }
                }
            }
            results.put(ar.getAttrID(), StringUtil.join(attrValues, fSeparator));

        } catch (NamingException e) {
            // On an error the ranged key has already been removed and the plain id is never
            // stored, so results carry neither.
            fLDAPLogger.logWarn(e);
        } catch (Exception e) {
            fLDAPLogger.logError("Error getting specific LDAP record", e);
        }
        return;
    }

    /**
     * Logs only records that carry a dn key, which formatResult() always sets before this call.
     */
    private void logLDAPResult(Hashtable result) {
        if(null != result && result.containsKey("dn")) {
            fLDAPLogger.logDebug("Recieved LDAP record from server with DN: " + result.get("dn"));
        }
    }
}
