/*
 * Supplies JSch sessions for JGit SSH connections. Each session has strict host key checking
 * turned off. The default JSch instance gets one identity built from the credential's username,
 * key text and optional passphrase.
 */
package com.glide.sourcecontrol;

import com.glide.util.StringUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

public class GitSshSessionFactory extends JschConfigSessionFactory {
	private IGitCredentials fSshCredential;

	public GitSshSessionFactory(IGitCredentials sshCredential) {
		fSshCredential = sshCredential;
	}

	@Override
	protected void configure(OpenSshConfig.Host host, Session session) {
		session.setConfig("StrictHostKeyChecking", "no");
	}

	@Override
	protected JSch createDefaultJSch(FS fs) throws JSchException {
		// Setup identity
		JSch jSch = super.createDefaultJSch(fs);
		// When StringUtil.nil reports no passphrase, the key is added without one; otherwise the
		// passphrase bytes are passed to unlock it. The username serves as the identity name and
		// the key text as the private key bytes.
		if (StringUtil.nil(fSshCredential.getPassPhrase())) {
		    jSch.addIdentity(fSshCredential.getUsername(), fSshCredential.getKey().getBytes(),null,null);
		}
		else {
		    jSch.addIdentity(fSshCredential.getUsername(), fSshCredential.getKey().getBytes(),null, fSshCredential.getPassPhrase().getBytes());
        }
		return jSch;
	}

}
