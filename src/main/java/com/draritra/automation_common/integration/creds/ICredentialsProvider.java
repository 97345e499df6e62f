package com.draritra.automation_common.integration.creds;

/**
 * The store of credentials the agent may use. CredentialsProviderFactory calls init once when the
 * provider is set.
 */
public interface ICredentialsProvider {

	void init();

	/**
	 * Returns the credential with this id, or null if the store holds none.
	 */
	Credential getCredentialByID(String pId);
}
