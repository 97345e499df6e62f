/*
 * Supplies the provider the factory returns, accepts reload listeners, and reports one SNMP
 * setting.
 */
package com.draritra.commons.credentials;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public interface ICredentialsConfigProvider {
	public ICredentialsProvider getCredentialsProvider();
	public void registerListener(CredentialsProviderFactory.ICredentialEventListener listener);
	public boolean isSNMPAutoPublicEnabled();
}
