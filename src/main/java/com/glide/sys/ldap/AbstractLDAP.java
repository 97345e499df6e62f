package com.glide.sys.ldap;

import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.GlideProperties;
import com.glide.util.IConstants;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

/**
 * API class for interfacing to LDAP.  Most properties 
 * are pulled from the current LDAP configuration.
 */
public abstract class AbstractLDAP implements ILDAPConstants, IConstants
{
    /**
     * Page size for getMatchingAllAttrs whenever the server supports paging; getMatching uses the
     * caller's row count instead.
     */
    protected static final int PAGING_INCREMENT = 1000;

    /**
     * Attributes taken as binary (sent to ldap server)
     */
    protected ArrayList fBinaryAttributes = GlideProperties.getArrayList("glide.ldap.binary_attributes", "objectsid");

    /**
     * True to produce verbose log messages (for debugging)
     */
    protected boolean fVerbose = GlideProperties.getBoolean("glide.ldap.listen.verbose");

    /**
     * Follow references
     */
    protected boolean fFollowRefs = GlideProperties.getBoolean("glide.ldap.follow_referral");

    /**
     * Time out value for opening connection to ldap server
     */
    protected int fLdapTimeout = 10;

    /**
     * Time out value for reading connection to ldap server
     */
    protected int fLdapReadTimeout = 30;

    /**
    * Relative DN to current LDAP server
    */
    protected String fLDAPrdn;

    /**
    * Location of current LDAP server.  Multiple servers are spaced.
    */
    protected String fLDAPUrl;

    /**
    * Use SSL for LDAP connection
    */
    protected boolean fUseSSL;

    /**
    * Initial query to append to every query made to LDAP
    */
    protected String fInitialQuery;

    /**
     * Connect to the server using this DN
     */
    protected String fDN;

    /**
     * Password to connect to the LDAP server
     */
    protected String fPassword;

    /**
    * Connection object to the LDAP server.  Keep it open thru an entire query.  
    */
    protected InitialLdapContext fCtx;

    /**
     * Mapping object for record data
     */
    protected AbstractLDAPMapping fMapping;

    /**
     * Configuration for LDAP server
     */
    protected AbstractLDAPConfig fConfig;

    /**
     * ID, from cfg table for server to use
     */
    protected String fServerID;

    /**
     * Is this LDAP connected to its source
     */
    protected boolean fConnected;

    /**
     * An array list of attributes that need to be searched when no mapping exists. 
     */
    protected ArrayList fAttributes;

    /**
     * Determine if paging performed asynchronously or not.
     */
    protected boolean fSynchronous;

    /**
     * Log LDAP messages here.
     */
    protected LDAPLogger fLDAPLogger = LDAPLogger.getInstance();

    /**
     * Debug logging.
     */
    protected DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.LDAP_DEBUG_PROPERTY,
            this.getClass().getSimpleName());

    /**
     * Create a LDAP interface to a server.
     */
    public AbstractLDAP()
    {

    }

    /**
     * Set the credential
     */
    public AbstractLDAP(String pDN, String pPwd)
    {
        // These credentials last only until a configuration is loaded, because loadConfig replaces
        // them with the DN and password from the config.
        setCredentials(pDN, pPwd);
    }

    /**
     * Use a specific connection, instead of the default config one.
     * @param pDN DN to connect with
     * @param pPwd Password for connection
     */
    public void setCredentials(String pDN, String pPwd)
    {
        fDN = pDN;
        fPassword = pPwd;
    }

    /**
     * Use a specific configuration for this LDAP object.
     * @param pSysID sys id of the configuration
     */
    public void setConfigID(String pSysID)
    {
        // An empty sys id is ignored, so any previously loaded configuration stays in effect.
        if (StringUtil.nil(pSysID))
            return;
        fServerID = pSysID;
        // getLDAPConfig may yield null; loadConfig is skipped then because it dereferences
        // fConfig.
        setConfig();
        if (fConfig != null) {
            loadConfig();
        }
    }

    /**
     * Return the current config object
     */
    public AbstractLDAPConfig getConfig()
    {
        return fConfig;
    }
    
    /**
     * Set the configuration to act on & grab the server ID, logging
     * and other parameters.
     */
    public void setConfig(AbstractLDAPConfig pConfig)
    {
        // pConfig must be non-null. Loading it also overwrites any credentials set earlier.
        fServerID = pConfig.getServerID();
        fConfig = pConfig;
        loadConfig();
    }

    /**
     * Set a database mapping.
     * @param pMap Mapping object
     */
    public void setMapping(AbstractLDAPMapping pMap)
    {
        fMapping = pMap;
    }

    /**
     * Sets the initial query field which will be appended to all
     * LDAP queries.
     */
    public void setInitialQuery(String pQuery)
    {
        fInitialQuery = pQuery;
    }

    /**
     * Set config object from a database table if a syst ID
     * exists for this config.
     */
    protected void setConfig()
    {
        if (StringUtil.notNil(fServerID)) {
            fConfig = getLDAPConfig(fServerID);
        }
    }

    /**
     * Load LDAP parameters from the configuration object. Override to
     * add any additional configuration parameters.
     */
    protected void loadConfig()
    {
        // Requires fConfig to be set. Every value here, including the credentials, replaces what
        // was set before.
        fLDAPrdn = fConfig.getRDN();
        fLDAPUrl = fConfig.getURL();
        fUseSSL = fConfig.getSSL();
        fLdapTimeout = fConfig.getConnectTimeout();
        fLdapReadTimeout = fConfig.getReadTimeout();

        String pwd = fConfig.getPassword();
        String dn = fConfig.getDN();

        fAttributes = fConfig.getAttributes();
        setCredentials(dn, pwd);
    }

    /**
     * Set up an LDAP connection. There is no guarantee that this will
     * return a valid object.
     * @return the parameters set up
     */
    public Hashtable setup()
    {
        // A blank or whitespace-only URL yields null, and every query method then returns null
        // without connecting.
        if (StringUtil.isWhiteSpace(fLDAPUrl)) {
            fLDAPLogger.logWarn("LDAP Server URL(s) either inactive or not set!");
            return null;
        }

        // Set up the environment for creating the initial context
        Hashtable env = new Hashtable();
        // This is the LDAP provider bundled with the JDK; the com.sun.jndi.ldap.* timeout keys
        // below are read by this provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, fLDAPUrl);
        // Aliases are returned as alias entries rather than followed to their targets.
        env.put("java.naming.ldap.derefAliases", "never");

        // Without this entry JNDI uses its default referral handling instead of following
        // referrals.
        if (fFollowRefs)
            env.put(Context.REFERRAL, "follow");

        // Use simple authentication if there is a DN listed.  Else, 
        // use anonymous authentication
        if (!StringUtil.nil(fDN)) {
            // The password is sent only with a DN; with no DN the bind is anonymous and fPassword
            // is not used.
            env.put(Context.SECURITY_PRINCIPAL, fDN);
            env.put(Context.SECURITY_CREDENTIALS, fPassword);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
        }
        else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        // Add in binary attributes through param
        env.put("java.naming.ldap.attributes.binary", StringUtil.join(fBinaryAttributes, " "));

        // Set up connect and read timeouts
        Integer timeout = new Integer(fLdapTimeout * 1000);
        env.put("com.sun.jndi.ldap.connect.timeout", timeout.toString());
        timeout = new Integer(fLdapReadTimeout * 1000);
        env.put("com.sun.jndi.ldap.read.timeout", timeout.toString());

        return env;
    }

    /**
     * Return the data records retrieved from the LDAP server
     */
    protected abstract AbstractLDAPResult getLDAPResult();

    /**
     * Return the mapping object that is used for LDAP mapping. This is only available
     * on a server with the correct class path of objects.
     */
    protected abstract AbstractLDAPMapping getLDAPMapping(String pMappingID);

    /**
     * Return the configuration object associated with this class. This is only available
     * on a server with the correct class path of objects.
     */
    protected abstract AbstractLDAPConfig getLDAPConfig(String pServerID);

    /**
     * Get a specific LDAP record from a server.  
     * @param pDN LDAP distinguished name to retrieve
     * @param pUseMapping Use the mapping configuration to rewrite the attribute names
     * @return Record from LDAP
     */
    public Hashtable getLDAPRecord(String pDN, boolean pUseMapping)
    {

        // Set up the environment
        Hashtable env = setup();
        if (env == null)
            return null;

        fDebugLogger.debug("Using DN : " + pDN);
        //
        // Specify scope and return attributes, get result
        DirContext ctx = null;
        try {
            fDebugLogger.debug("Getting results from LDAP server ..");
            ctx = new InitialDirContext(env);
            // The escaped form is used only for server calls; the record keeps the unescaped pDN.
            String dns = StringUtil.escapeLDAPDN(pDN);

            // Throws NamingException when the entry does not exist, which is logged as a warning
            // and returns null.
            ctx.lookup(dns);
            // An empty or null attribute list becomes null, which asks the server for all
            // attributes.
            Attributes attr = ctx.getAttributes(dns, getAttributeArray(fAttributes));

            AbstractLDAPResult lr = getLDAPResult();

            // The mapping turns attribute names into actual field
            // names, such as dn, instead of distinguishedname
            if (pUseMapping) {
                // The mapping is looked up by URL once and cached in fMapping for later calls.
                if (fMapping == null)
                    fMapping = getLDAPMapping(getLDAPUrl());
                lr.setMapping(fMapping);
            }

            Hashtable record = lr.formatAttributes(pDN, attr);

            // Set the DN here, whether or not mapping is used
            record.put("dn", pDN);
            record.put("source", "ldap:" + pDN);

            // Runs whenever a mapping is cached, even when pUseMapping is false.
            if (fMapping != null)
                fMapping.runScript(record);

            ctx.close();
            ctx = null;

            fDebugLogger.debug("Received results from LDAP server ");

            return record;
        } catch (NamingException e) {
            fLDAPLogger.logWarn(e);
        } catch (Exception e) {
            fLDAPLogger.logError("Error getting specific LDAP record", e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ne) {
                }
            }
        }
        return null;
    }

    /**
     * Do a search on the RDN Add-on with the filter.  Return nil
     * if there are no records returned.
     */
    public AbstractLDAPResult getMatching(String pRdnAddOn, String pSearch, boolean pDoInitialQuery,int pMaxRows)
    {
        // A null result tells the caller that the query failed. The connection is then closed and
        // fConnected is reset below.
        AbstractLDAPResult lr = null;

        ArrayList fields = getFields();

        fDebugLogger.debug("Requesting attributes : " + fields);

        // Set up environment
        //
        Hashtable env = setup();
        if (env == null)
            return null;
        // Set before the connection is attempted; cleared again below if no result is produced.
        fConnected = true;
        // An empty add-on is normalised to null so getSearchRDN searches the base RDN alone.
        if (StringUtil.nil(pRdnAddOn))
            pRdnAddOn = null;

        // -------------------------------------------------------
        // Run the query
        NamingEnumeration results = null;
        // The timer is bounded by the read timeout. checkInterrupted in the finally block runs
        // whether the search succeeded or failed.
        LDAPTimer status = new LDAPTimer(fLdapReadTimeout);
        status.start("ldap.search");
        try {

            fDebugLogger.debug("Getting results from LDAP server ..");

            // We may reuse the ctx on a new LDAP query if we made it this far
            if (fCtx != null) {
                // Only one context is held per instance. The context handed to a result from an
                // earlier call is the one closed here.
                fCtx.close();
            }
            fCtx = new InitialLdapContext(env, null);

            // Just get the attributes for this in the search and we are concerned with.
            //
            SearchControls ctls = setUpCtls(fields);

            // Append the initial query to the main query
            //
            if (!StringUtil.nil(fInitialQuery) && pDoInitialQuery)
            {
                // Don't parenthesize if empty, AD will consider it a syntax error.
                if (StringUtil.nil(pSearch))
                    pSearch = fInitialQuery;
                else
                    pSearch = "(&(" + pSearch + ")(" + fInitialQuery + "))";
            }

            // Use all records if there is nothing else
            if (StringUtil.nil(pSearch)) 
                pSearch = "objectClass=*";

            // Get the real RDN for the search
            String rdn = getSearchRDN(pRdnAddOn);

            // fConfig must be loaded; paging is used only when the config enables it and the
            // server supports it.
            LDAPPaging lp = new LDAPPaging(fCtx, fConfig.getPaging());
            fDebugLogger.debug("Using RDN : " + rdn + " and search filter : " + pSearch);
            if (lp.isSupported()) {
                // With paging, pMaxRows sets the page size rather than a total cap on rows.
                lp.setControl(pMaxRows, rdn, pSearch, ctls);
                fDebugLogger.debug("LDAP paging enabled with " + pMaxRows + " on a page");
            } else {
                // if paging is not supported, use this to limit the number of entries returned
                ctls.setCountLimit(pMaxRows);
            }
            fDebugLogger.debug("Using filter : " + pSearch);
            results = fCtx.search(rdn, pSearch, ctls);
            status.end();

            // The result keeps fCtx open for iterating the enumeration, so the context is not
            // closed on success.
            lr = getLDAPResult();
            lr.setfCtx(fCtx);
            lr.setfResults(results);
            lr.setPaging(lp);
            lr.setMapping(fMapping);
            fDebugLogger.debug("Received results from LDAP server ");
        } catch (PartialResultException pre)
        {
            fLDAPLogger.logWarn("LDAP Query partial result exception:"+fConfig.getName());
        } catch (InterruptedNamingException ine)
        {
            fLDAPLogger.logWarn("LDAP query timed out waiting for a response:"+fConfig.getName());
        } catch (NamingException e) {
            // Constructed only for its side effects; the instance is discarded.
            new CommonLDAPErrorAnalyzer(e, pRdnAddOn, getRDN());
        } catch (Exception ex)
        {
            fLDAPLogger.logError("Error doing LDAP query:"+fConfig.getName(),ex);
        } finally
        {
            status.end();
            
            status.checkInterrupted();
        }

        // Any caught exception leaves lr null, so the half-open context is released here. A
        // failure while closing is ignored because the context is dropped either way.
        if (lr==null)
        {
            fConnected = false;
            if (fCtx!=null)
            {
                try {
                    fCtx.close();
                } catch (NamingException ne) {
                }
                fCtx = null;
            }
        }
        return lr;
    }

    /**
     * Mapping attributes take precedence over the configured ones. A null result means all
     * attributes are returned.
     */
    protected ArrayList getFields() {
        ArrayList fields;
        // If mapping has attributes, use them, otherwise use the default ones.
        if (fMapping != null)
            fields = fMapping.getAttributes();
        else
            fields = fAttributes;
        return fields;
    }

    /**
     * Get matching set with all attributes
     */
    public AbstractLDAPResult getMatchingAllAttrs(String pRdnAddOn, String pSearch, 
      boolean oneLevel)
    {
        // Set up environment
        Hashtable env = setup();
        // Unlike getMatching, this does not close an earlier context, apply the initial query,
        // default the filter, set a count limit or update fConnected.
        if (env == null)
            return null;

        if (StringUtil.nil(pRdnAddOn))
            pRdnAddOn = null;
        
        ArrayList fields = getFields();
        fDebugLogger.debug("Requesting attributes : " + fields);

        String rdn = getSearchRDN(pRdnAddOn);
        fDebugLogger.debug("Using RDN : " + rdn + " and search filter : " + pSearch);

        InitialLdapContext ctx = null;
        try {
            fDebugLogger.debug("Getting results from LDAP server ..");
            fCtx = ctx = new InitialLdapContext(env, null);

            //
            // Specify scope and return attributes, get result
            //
            SearchControls ctls = new SearchControls();

            // Just get the attributes for this agent we are concerned with.
            //
            setAttributes(ctls, fields);
            ctls.setReturningObjFlag(true);

            // oneLevel searches only the direct children of the base; otherwise the whole subtree
            // is searched.
            if (oneLevel)
                ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            else 
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            LDAPPaging lp = new LDAPPaging(fCtx, fConfig.getPaging());
            if (lp.isSupported()) {
                // Always pages at PAGING_INCREMENT when supported, with no total row limit.
                lp.setControl(PAGING_INCREMENT, rdn, pSearch, ctls);
                fDebugLogger.debug("LDAP paging enabled with " + PAGING_INCREMENT + " on a page");
            }
            NamingEnumeration results = fCtx.search(rdn, pSearch, ctls);
            AbstractLDAPResult lr = getLDAPResult();
            // The result receives a back reference to this LDAP object but no mapping.
            lr.setLDAP(this);
            lr.setfCtx(fCtx);
            lr.setfResults(results);
            lr.setPaging(lp);
            fDebugLogger.debug("Received results from LDAP server ");
            return lr;
        } catch (NamingException e) {
            // Passes the full escaped search base, where getMatching passes the add-on.
            new CommonLDAPErrorAnalyzer(e, rdn, getRDN());
        } catch (Exception ex) {
            fLDAPLogger.logError("Error during LDAP query", ex);
        }

        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ne) {
            }
            fCtx = null;
        }
        return null;
    }

    /**
     * Get the LDAP URL currently set to query.
     * @return LDAP url or nil if not set
     */

    public String getLDAPUrl()
    {
        return fLDAPUrl;
    }
    
    /**
     * Set the LDAP URL for quering 
     * @param pLDAPUrl LDAP URL
     */
    public void setLDAPUrl(String pLDAPUrl){
    fLDAPUrl = pLDAPUrl;
    }

    /**
     * The distinghuised name query
     * @return Return the DN from the server
     */

    public String getRDN()
    {
        return fLDAPrdn;
    }
    
    /**
     * Return the connection read time out value
     * @return read time out in seconds
     */
    public int getReadTimeOut()
    {
        return fLdapReadTimeout;
    }
    
    /**
     * Using an optional rdn, return an escaped OU query.  For example
     * LDAP with ou=foobar,dc=foo,dc=com with an add on of
     * ou=baz would return a value of "ou=baz,ou=foobar,dc=foo,dc=com"
     * 
     * If rdnAddOn is null, rdn is returned
     * @param pRdnAddOn add on rdn
     * @return same as rdn but with addon
     */
    public String getSearchRDN(String pRdnAddOn) {
        // Escaping happens after the add-on is joined, so the add-on must be passed unescaped.
        return StringUtil.escapeLDAPDN(getQueryRDN(pRdnAddOn));
    }

    /**
     * Using an optional rdn, return an OU query.  For example
     * LDAP with ou=foobar,dc=foo,dc=com with an add on of
     * ou=baz would return a value of "ou=baz,ou=foobar,dc=foo,dc=com"
     * 
     * If rdnAddOn is null, rdn is returned
     * @param pRdnAddOn add on rdn
     * @return same as rdn but with addon
     */
    public String getQueryRDN(String pRdnAddOn) {
        String rdn = getRDN();

        if (!StringUtil.nil(pRdnAddOn))
        {
            if (!StringUtil.nil(rdn))
                rdn = pRdnAddOn + "," + rdn;
            else
                rdn = pRdnAddOn;
        }
        // With no add-on, getRDN must be non-null or trim throws.
        return rdn.trim();
    }

    /**
     * Use verbose logging
     * @return true, if putting out lots of log informaition
     */
    public boolean verbose() {
        return fVerbose;
    }

    /**
    * Returns the initial query.
    */
    public String getInitialQuery() {
        return fInitialQuery;
    }

    /**
     * Return true if this attribute is binary
     * @return true, if binary
     */
    public boolean isBinaryAttribute(String pFieldName) {
        // The match is exact and case-sensitive, so names must match the configured spelling, e.g.
        // "objectsid".
        return fBinaryAttributes.contains(pFieldName);
    }

    /**
     * Return a search controls object for an LDAP query
     * 
     * @param pFields the list of LDAP returning attributes.
     */
    public SearchControls setUpCtls(ArrayList pFields) {
        SearchControls ctls = new SearchControls();
        setAttributes(ctls, pFields);
        ctls.setReturningObjFlag(true);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return ctls;
    }

    /**
     * Set the returning attributes in the control
     * @param pCtls search controls to update
     * @param pFields attributes to return
     */
    protected void setAttributes(SearchControls pCtls, ArrayList pFields) {
        // A null list leaves the JNDI default, which returns all attributes.
        if (pFields == null)
            return;
        pCtls.setReturningAttributes(getAttributeArray(pFields));
    }

    /**
     * Convert the arraylist fields into an array
     * @param pFields attribute names
     * @return array of attribute names, or null if there are none
     */
    protected String[] getAttributeArray(ArrayList pFields) {

        // An empty list is turned into null rather than an empty array: null returns every
        // attribute, while an empty array would return none.
        if ((pFields != null) && (pFields.size() != 0)) {
            String[] rFields = new String[pFields.size()];
            for (int i = 0; i < pFields.size(); i++)
                rFields[i] = (String) pFields.get(i);
            return rFields;
        }
        return null;
    }

    /**
     * Used to check if a connection to an LDAP server is active.
     * 
     * @return True if a connection to an LDAP server is open.
     */
    public boolean connected()
    {
        return fConnected;
    }

    /**
     * Set this LDAP connection to synchronous or not.
     * @param pSynch true for synchronous
     */
    public void setSynchronous(boolean pSynch)
    {
        fSynchronous = pSynch;
    }
    
    /**
     * Set attributes for this, in a white space delimited string.
     * @param pString White space delimited string of attributes to do a get or query.
     */
    public void setAttributes(String pString){
    // Replaces the configured attributes until the next loadConfig.
    fAttributes = StringUtil.split(pString);
    }

}
