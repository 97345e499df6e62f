/*
 * Configures JGit SSH transports to open their sessions through one GitSshSessionFactory, built
 * once from the given credentials and shared by every transport this callback configures.
 */
package com.glide.sourcecontrol;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;

public class GitSSHTransportConfigCallback implements TransportConfigCallback {
	protected IGitCredentials fSshCredential;
	protected GitSshSessionFactory fSshSessionFactory;
	
	public GitSSHTransportConfigCallback(IGitCredentials sshCredential) {
		super();
		fSshCredential = sshCredential;
		fSshSessionFactory = new GitSshSessionFactory(fSshCredential);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jgit.api.TransportConfigCallback#configure(org.eclipse.jgit.transport.Transport)
	 */
	@Override
	public void configure(Transport transport) {
		// The cast requires that only SSH transports reach this callback; any other Transport type
		// fails here with a ClassCastException.
		SshTransport sshTransport = (SshTransport) transport;
		sshTransport.setSshSessionFactory(fSshSessionFactory);
	}
}
