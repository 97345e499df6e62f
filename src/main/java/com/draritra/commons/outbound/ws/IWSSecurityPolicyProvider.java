/*
 * Looks up a WSSecurityPolicy by system ID, and also has init and an ACL-check switch.
 */
package com.draritra.commons.outbound.ws;

public interface IWSSecurityPolicyProvider {

	public void init();

	public WSSecurityPolicy getProfileByID(String systemID);

	public void setCheckACL (boolean checkACL);
}
