package com.glide.sys.ldap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.DebugLogProperty;
import com.glide.util.DebugLogger;
import com.glide.util.Encrypter;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;
import com.draritra.commons.jdbc.IDataSource;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 *  Load an LDAP configuration object 
 */
public abstract class AbstractLDAPConfig implements ILDAPConstants, IConstants, IDataSource
{
    protected static final String MID_SERVER_NAME = "mid_server.name";
    protected static final String LISTENER = "listener";
    protected static final String VENDOR = "vendor";
    protected static final String ACTIVE_DIRECTORY = "active_directory";
    /**
     * Seconds, used for both the connect and the read timeout. DEFAULT_INTERVAL is in minutes and
     * is used for the listen interval.
     */
    protected final static int DEFAULT_TIMEOUT = 30;
    protected final static int DEFAULT_INTERVAL = 5;
    protected IGlideRecord fConfig;
    protected IGlideRecord fOU;
    protected String fID;
    protected String fMappingID;
    protected AbstractLDAP fLDAP;
    protected boolean fActive;
    protected boolean fWantsListener;
    
     /**
      * Password Field
      */
    public final static String PASSWORD = "password";

    /**
     * Debug logging.
     */
    protected DebugLogger fDebugLogger = DebugLogger.getLogger(DebugLogProperty.LDAP_DEBUG_PROPERTY,
            this.getClass().getSimpleName());
    
    /**
     * Get the DN for this server
     * @return DN, if defined, else nil
     */
    public String getDN()
    {
        return fConfig.getValue("dn");
    }

    /**
     * Get the password for this server
     * @return password, if defined, else nil
     */
    public String getPassword()
    {
        // If the password is good, return it
        String password = fConfig.getValue(PASSWORD);
        // A value that fails to decrypt is taken to be clear text and returned as stored. Any
        // decryption failure therefore returns the raw field silently.
        try
        {
            Encrypter encrypter = new Encrypter();
            password = encrypter.decrypt(password);
        } catch (Exception ex)
        {
            //If the password is clear text, no need to report an exception.
        }
        return password;
    }

    /**
    * Get the RDN for thsi server
    */
    public String getRDN()
    {
        return fConfig.getValue("rdn");
    }

    /**
     * Get a flag indicating if paging should be enabled for this directory
     * @return true if paging should be enabled for this directory
     */
    public boolean getPaging()
    {
        return fConfig.getBooleanValue("paging");
    }
    
    /**
    * Return the URL for this envionrment.
    * @return URL or nil, if none found
    */
    public String getURL()
    {
            return fConfig.getValue("server_url");
    }
    
    /*
     *  Return the mapping ID for this config
     */
    public String getMappingID()
    {
        return fMappingID;
    }
    
    /**
     * Return the mapping object for this configuration
     * @return mapping object, or null if there is no mapping ID
     */
    public AbstractLDAPMapping getMapping()
    {
        String id = getMappingID();
        if (StringUtil.nil(id))
            return null;
        // A new mapping object is created on each call.
        AbstractLDAPMapping lm = getLDAPMapping();
        lm.setID(id);
        return lm;
    }

    /**
    * A target user object for update on this server
    * @param pRDN LDAP RDN for user
    * @return target user object
    */
    public AbstractLDAPTarget getUserTarget(String pRDN)
    {
        return getTarget("sys_user", pRDN);
    }
    
    /**
    * A target group object for update on this server
    * @param pRDN LDAP RDN for group
    * @return target group object
    */
    @GlideScriptable
    public AbstractLDAPTarget getGroupTarget(String pRDN)
    {
        return getTarget("sys_user_group", pRDN);
    }


    /**
     * Return a LDAP interface for this configuration
     */
    public abstract AbstractLDAP getLDAP();
    
    /**
     * Return the mapping object that is used for LDAP mapping. This is only available
     * on a server with the correct class path of objects.
     */
    protected abstract AbstractLDAPMapping getLDAPMapping();
    
    /**
     * Return an LDAP target for this configuration based on
     * the target table name and rdn number or guid.
     * @param pTarget Name of the target table to use
     * @param pRDN Either a real RDN from a directory server or a guid
     */
    public abstract AbstractLDAPTarget getTarget(String pTarget, String pRDN);

    /**
     * Get the list of OUs from the configuration attributes.  The OUs
     * are for the current glidesystem.
     */
    protected abstract void getOURecords();
    
    /**
    * Return the sys id for this server.
    */
    @GlideScriptable
    public String getServerID()
    {
        return fID;
    }
    
    /**
    * Return the name of the listener thread for this LDAP server.
    * @return Name of the thread
    */
    public String getThreadName()
    {
        // For example, server id "abc" gives "glide.ldap.listener-abc".
        return "glide.ldap.listener-" + getServerID();
    }
    
    /**
     * Return the name for this configuration
     */
    @GlideScriptable
    public String getName()
    {
        return fConfig.getValue("name");
    }
    
    /**
    * Return the LDAP field that is used for RDN. This is used in both LDAP imports
    * and mapping.
    * @return LDAP RDN field or nil
    */
    public String getDNField()
    {
        // With the base isValidField this check always passes for a literal name; it changes the
        // result only where a subclass overrides isValidField.
        if (! isValidField("dn_field"))
            return null;
        return fConfig.getValue("dn_field");
    }
    
    /**
     * Check to see if a field is valid or not. On an invalid field, there is no sense
     * in returning a value.
     * 
     * @param pFieldName field name to check
     * @return true, if the field name is not empty
     */
    protected boolean isValidField(String pFieldName) {
        if (StringUtil.nil(pFieldName))
            return false;
        return true;
    }
    
    /**
    * Does this LDAP server use SSL
    */
    public boolean getSSL()
    {
        return fConfig.getBooleanValue("ssl");
    }
    
    /**
     * Get the LDAP connection read timeout. Will return 30 as the default value
     * if nothing is set.
     */
    public int getReadTimeout()
    {
        if (!isValidField("read_timeout"))
            return DEFAULT_TIMEOUT;

        // Zero or negative values fall back to 30; for example, 0 gives 30 and 45 gives 45.
        int seconds = fConfig.getIntValue("read_timeout");
        return checkValue(seconds, DEFAULT_TIMEOUT);
    }

    /**
     * Get the LDAP connection timeout value
     * Will return 30 as the default value if nothing is set.
     */
    public int getConnectTimeout()
    {
        if (!isValidField("connect_timeout"))
            return DEFAULT_TIMEOUT;

        int seconds = fConfig.getIntValue("connect_timeout");
        return checkValue(seconds, DEFAULT_TIMEOUT);
    }
    /**
     * Get the time interval for polling the LDAP table
     * @return time interval for polling the LDAP table
     */
    public int getListenInteral()
    {
        if (!isValidField("listen_interval"))
            return DEFAULT_INTERVAL;
    
        // Non-positive minutes fall back to 5.
        int minutes = fConfig.getIntValue("listen_interval");
        return checkValue(minutes, DEFAULT_INTERVAL);
    } 

    /**
     * If this is a active directory configuration, it would be set on the vendor option
     * @return true if the vendor is empty or active directory
     */
    public boolean isActiveDirectory()
    {
        String ldapVendor = fConfig.getValue(VENDOR);
        // An empty vendor counts as Active Directory. Any other non-empty value, including one
        // that differs only in case, does not.
        if (!StringUtils.isEmpty(ldapVendor) && !ldapVendor.equals(ACTIVE_DIRECTORY))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Return the default when the value is not positive.
     * @param value value to check
     * @param pDefault default value
     * @return value, or the default if value is not positive
     */
    protected int checkValue(int value, int pDefault) {
        if (value <= 0)
            return pDefault;
        return value;
    }

    /**
     * Should this connection be used for an LDAP query
     */
    public boolean active()
    {
        // Both the active flag and a non-empty server URL are required.
        return fActive && !StringUtil.nil(getURL());
    }

    /**
    * Return the OU list for this configuration. Returns an empty array if there is no
     * OU list or no match.
    */
    public ArrayList getUserOUList()
    {
        ArrayList answer = new ArrayList();
        // getOURecords must leave fOU positioned before its first row. The OU records are re-read
        // on every call.
        getOURecords();
        while (fOU.next())
        {
            String rdn = fOU.getValue("ou");
            // userMapping reads the current fOU row, so it is only meaningful inside this loop.
            if (userMapping() && !StringUtil.nil(rdn))
                answer.add(rdn);
        }
        return answer;
    }

    /**
     * Return the OU list for groups in this configuration
     * @return list of group OUs
     */
    public ArrayList getGroupOUList()
    {
        ArrayList answer = new ArrayList();
        getOURecords();
        while (fOU.next())
        {
            String rdn = fOU.getValue("ou");
            // Rows whose table is neither empty nor sys_user are treated as group OUs.
            if (!userMapping() && !StringUtil.nil(rdn))
                answer.add(rdn);
        }
        return answer;
    }
    
    /**
    * Test to see if the current rule line maps to a user record. True if there is
     * no table listed (default to sys_user)
    */
    protected boolean userMapping()
    {
        String table = fOU.getValue("table");
        // An empty table defaults to sys_user.
        if (StringUtil.nil(table) || "sys_user".equals(table))
            return true;
        return false;
    }
    
    /**
     * Get the list of attributes to select for this configuration, 
     * null if there is no match or can't be done with this field ID.
     */
    public ArrayList getAttributes()
    {
        if (!isValidField("attributes"))
            return null;
        String attrs = fConfig.getValue("attributes");
        // Null, rather than an empty list, means no attributes are configured, which callers treat
        // as "return all attributes".
        if (StringUtil.nil(attrs))
            return null;
        ArrayList list = StringUtil.split(attrs);
        ArrayList answer = new ArrayList();
        for (int i=0;i<list.size();i++)
        {
            String s = (String) list.get(i);
            // Each entry is trimmed so stray whitespace around names does not reach the server.
            answer.add(s.trim());
        }
        return answer;
    }

    /**
     * Does this config wants a listener
     */
    protected boolean wantsListener()
    {
        return fWantsListener;
    }
    
    /**
     * If this LDAP config one that uses a MID sever as
     * its connector, return the sys_id of that mid server
     */
    public String getMidServerId() {
        return fConfig.getValue("mid_server");
    }
    
    /**
     * If this LDAP config one that uses a MID sever as
     * its connector, return the name of that mid server
     * @return The name of the MID server
     */
    public String getMidServerName() {
        return fConfig.getValue(MID_SERVER_NAME);
    }

    public ILDAPLogger getLDAPLogger() {
        // Returns the shared logger instance, the same one AbstractLDAP uses.
        return LDAPLogger.getInstance(); 
    }
}
