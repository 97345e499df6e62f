package com.draritra.automation_common.integration.creds;

/**
 * A stored credential as a credentials provider hands it out.
 */
public interface Credential {

	String getID();

	CredentialType getType();

	String getTag();

	String getName();

	String getHighSecurityId();

	/**
	 * The order in which the credential is tried, as the store holds it.
	 */
	String getOrder();

	String getUsername();

	String getPassword();
}
