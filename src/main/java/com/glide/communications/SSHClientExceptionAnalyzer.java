/*
 * Classifies an exception thrown by SSH code by matching it against SPECS in order. The first
 * entry whose class is a supertype of the exception, and whose message pattern is null or matches,
 * sets the connection-error, client-error and logging flags. process then logs according to those
 * flags. Instances keep only the result of the last analysis.
 */
package com.glide.communications;

import com.glide.util.Log;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolException;
import com.sshtools.j2ssh.transport.MessageStoreEOFException;
import com.sshtools.j2ssh.transport.TransportProtocolException;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.util.InvalidStateException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class SSHClientExceptionAnalyzer {
	public static final String PAT_UNSUPPORTED_PROTOCOL = ".*protocol version of the remote computer is not supported.*";
	public static final String PAT_DID_NOT_COMPLETE = ".*connection did not complete.*";
	public static final String PAT_REACHED_EOF = ".*message store has reached EOF.*";
	public static final String PAT_PERMISSION_DENIED = ".*Permission denied.*";
	public static final String PAT_INSECURE_FEATURE_NS = ".*Insecure feature not supported.*";

	/**
	 * The first match wins, so specific entries must stay ahead of general ones. ConnectException
	 * and SocketTimeoutException are IOExceptions and are listed before IOException, and each
	 * pattern entry comes before the patternless entry for the same class. The final Exception
	 * entry matches any exception. Argument order is class, connection error, client error, log
	 * stack, log, pattern.
	 */
	public static final SSHClientExceptionSpec[] SPECS = {
		new SSHClientExceptionSpec(InterruptedException.class, true, false, true, false, null),
		new SSHClientExceptionSpec(InvalidSshKeyException.class, false, false, false, true, null),
		new SSHClientExceptionSpec(TransportProtocolException.class, true, false, false, false, PAT_UNSUPPORTED_PROTOCOL),
		new SSHClientExceptionSpec(TransportProtocolException.class, true, false, false, false, PAT_DID_NOT_COMPLETE),
		new SSHClientExceptionSpec(TransportProtocolException.class, true, false, true, false, null),
		new SSHClientExceptionSpec(MessageStoreEOFException.class, true, false, false, false, PAT_REACHED_EOF),
		new SSHClientExceptionSpec(MessageStoreEOFException.class, true, false, true, false, null),
		new SSHClientExceptionSpec(InvalidStateException.class, true, false, true, false, null),
		new SSHClientExceptionSpec(ConnectException.class, true, false, false, true, null),
		new SSHClientExceptionSpec(SocketTimeoutException.class, true, false, false, true, null),
		new SSHClientExceptionSpec(AuthenticationProtocolException.class, true, false, false, true, null),
		new SSHClientExceptionSpec(IOException.class, false, true, false, false, PAT_PERMISSION_DENIED),
		new SSHClientExceptionSpec(IOException.class, true, false, false, false, PAT_INSECURE_FEATURE_NS),
		new SSHClientExceptionSpec(IOException.class, true, false, true, false, null),
		new SSHClientExceptionSpec(Exception.class, true, false, true, false, null),
	};

	private boolean fConnectionError;
	private boolean fClientError;
	private boolean fLogStack;
	private boolean fLog;
	
	
	/**
	 * Patterns are applied with matches(), so they must cover the whole message, and "." does not
	 * cross line breaks. For example, a TransportProtocolException saying "the connection did not
	 * complete" hits the second TransportProtocolException entry: a connection error with no
	 * logging. Because the last entry accepts any Exception, the final throw is not reached for
	 * any input.
	 */
	public void analyze(Exception e) {
		Class klass = e.getClass();
		String msg = e.getMessage();

		for (int i=0;i<SPECS.length;i++) {
			SSHClientExceptionSpec spec = SPECS[i];

			if (!spec.getExceptionClass().isAssignableFrom(klass)) {
				continue;
			}
			
			// a message pattern never matches an exception without a message
			if ((spec.getMsgTest() == null) || (msg != null && spec.getMsgTest().matcher(msg).matches())) {
				fConnectionError = spec.isConnectionError();
				fClientError = spec.isClientError();
				fLogStack = spec.isLogStack();
				fLog = spec.isLog();
				
				return;
			}
		}
		
		throw new IllegalStateException("This can't happen!");
	}
	
	/**
	 * The stack-trace flag logs at error level and the plain flag logs at warn level; no entry in
	 * SPECS sets both.
	 */
	public void process(Exception e) {
		analyze(e);
		
		if (fLogStack) {
			Log.error("Exception from SSH: " + e.getClass().getName() + "; " + e.getMessage(), e);
		}
		if (fLog) {
			Log.warn("Exception from SSH: " + e.getClass().getName() + "; " + e.getMessage());
		}
	}
	public boolean isClientError() {
		return fClientError;
	}

	public boolean isConnectionError() {
		return fConnectionError;
	}
	
	public boolean isLogStack() {
		return fLogStack;
	}
}
