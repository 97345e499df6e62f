package com.draritra.automation_common.integration.creds;

/**
 * The kind of a credential (SSH, SNMP, ...), known by its name.
 */
public interface CredentialType {

	String getName();
}
