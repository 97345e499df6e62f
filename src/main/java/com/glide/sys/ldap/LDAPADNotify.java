package com.glide.sys.ldap;

import javax.naming.ldap.BasicControl;

/**
 * Active Directory change notification request control (LDAP_SERVER_NOTIFICATION_OID). Sent
 * critical and without a value on a search that then keeps reporting changed entries.
 */
public class LDAPADNotify extends BasicControl {

	private static final long serialVersionUID = 1L;

	public static final String OID = "1.2.840.113556.1.4.528";

	public LDAPADNotify() {
		super(OID, true, null);
	}
}
