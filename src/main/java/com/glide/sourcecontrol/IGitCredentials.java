/*
 * Supplies Git login data: username, password, SSH key, key passphrase and whether SSH is used.
 */
package com.glide.sourcecontrol;

public interface IGitCredentials {
	public String getUsername();
	public String getPassword();
	public String getPassPhrase();
	public String getKey();
	public boolean useSsh();
}
