package com.glide.sys.ldap;

import com.glide.util.GlideProperties;
import com.glide.util.ILDAPConstants;
import com.glide.util.Log;
import com.sun.jndi.ldap.ctl.PagedResultsControl;
import com.sun.jndi.ldap.ctl.PagedResultsResponseControl;

import java.io.IOException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class  LDAPPaging implements  ILDAPConstants {
	/**
	 * OID of the paged results control, checked against the root DSE's supportedControl values and
	 * response control IDs.
	 */
	private static final String PAGING_OID = "1.2.840.113556.1.4.319";
	private InitialLdapContext fCtx;
	boolean fSupported;
	private int fMaxRecords;
	private String fSearchRDN;
	private String fSearchSearch;
	private SearchControls fSearchCtls;
	private boolean fServerUsePaging;

	public LDAPPaging(InitialLdapContext ctx) {
		this(ctx, false);
	}
	public LDAPPaging(InitialLdapContext ctx, boolean serverUsePaging) {
		this.fCtx = ctx;
		this.fServerUsePaging = serverUsePaging;
		setSupported();
	}


    /**
     * Determine if "use paging" is considered supported by the current LDAP server.
     * 
     * Requires glide.ldap.paging set to true or the server set to use paging,
     * and the directory must report the paging control as supported.
     */
    private void setSupported() {
        this.fSupported = GlideProperties.getBoolean("glide.ldap.paging");
      
        // Either glide.ldap.paging or the server flag turns the probe on, and the directory's
        // answer then decides.
        if (!this.fSupported && !this.fServerUsePaging)
        	return;
        
        this.fSupported = isControlSupported(fCtx, PAGING_OID);
    }
    
 	/**
     * Determine if a control is supported by the LDAP directory.
     * 
     * @param rootContext
     *            The context to search in.
     * @param OID
     *            The OID of the control to search for.
     * @return A boolean indicating whether or not the OID is supported by the directory.
     */
    static boolean isControlSupported(InitialLdapContext rootContext, String OID) {
    	return CommonLDAPUtil.isControlSupported(rootContext, OID);
    }

    public boolean isSupported() {
		return this.fSupported;
	}

    
    /**
	 * Sets the paged results request control; on failure paging is disabled and
	 * the count limit is applied to the search controls instead.
	 */
	public void setControl(int maxRecords, String rdn, String search,
			SearchControls ctls) {
		try {
		    this.fMaxRecords = maxRecords;
		    // Page size is maxRecords. Request controls set on the context apply to later
		    // searches, and the search arguments are kept for next() to repeat.
		    Control[] ctlPage = {new PagedResultsControl(this.fMaxRecords)};
		    this.fCtx.setRequestControls(ctlPage);
		    this.fSearchRDN = rdn;
		    this.fSearchSearch = search;
		    this.fSearchCtls = ctls;
		}
		catch (Exception e) {
		    this.fSupported = false;
			ctls.setCountLimit(maxRecords);
		}
	}

	/**
	 * @return the next page of results, or null when there is no further page
	 */
	public NamingEnumeration next() {
		// The cookie comes from the last search's response. An absent or empty cookie marks the
		// last page, and any failure below also ends paging with null.
		byte[] cookie = getCookie();
		if (cookie == null || cookie.length == 0)
			return null;
	
		try {
		    // Later pages send the control as critical, together with the server's cookie.
		    this.fCtx.setRequestControls(new Control[] { new PagedResultsControl(this.fMaxRecords, cookie, true) });
		    return this.fCtx.search(this.fSearchRDN, this.fSearchSearch, this.fSearchCtls);		    
		} catch (Exception e) {
			Log.warn("LDAP SEARCH: Next Page: Exception", e);
			return null;
		}
	}
	
	private byte[] getCookie() {
		try {
			return parseControls(this.fCtx.getResponseControls());
		} catch (NamingException e) {
			// A failure reading the response controls counts as no further page.
			return new byte[0];
		}
	}

	
	private byte[] parseControls(Control[] controls) {
		if (controls == null)
			return new byte[0];
		
		byte[] cookie = null;
		// If several paged response controls are present, the last one's cookie is used.
		for (int i = 0; i < controls.length; i++) {
			Object o = getControl(controls[i]);
			if (o instanceof PagedResultsResponseControl) {
				PagedResultsResponseControl prrc = (PagedResultsResponseControl) o;
				cookie = prrc.getCookie();
				Log.info("LDAP SEARCH: >>Next Page \n");
			}
		}
		
		return cookie == null ? new byte[0] : cookie;
	}
	
	private Object getControl(Control control) {
		String inOID = control.getID();
		PagedResultsResponseControl control1 = null;
		// Only controls with the paging OID are decoded. A decode failure yields null, so that
		// page counts as the last.
		if (inOID.equals(PAGING_OID)) {
			try {
				control1 = new PagedResultsResponseControl(inOID, control.isCritical(), control.getEncodedValue());
			} catch (IOException e) {
			}
		}
		return control1;
	}
	
}
