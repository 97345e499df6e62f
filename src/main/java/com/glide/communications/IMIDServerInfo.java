/*
 * Four operations: three return their results as DOM Documents, and updatePublicKey returns only a
 * boolean.
 */
package com.glide.communications;

import org.w3c.dom.Document;

public interface IMIDServerInfo
{
	public Document getMIDServerCredentials(String aliasID);
	public Document postMIDServerAffinities(String ipAddress, String hostname, String timestamp, 
				String version, String dockerTag, String imageLabel);
	public Document getMIDServerCertificatePolicies(String aliasId);
	public boolean updatePublicKey(String token, String csrDn, String publicKey);
}
