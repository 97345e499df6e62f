/*
 * Holds one row of the classification table used by SSHClientExceptionAnalyzer: an exception
 * class, an optional message pattern, and flags for connection error, client error, stack logging
 * and plain logging.
 */
package com.glide.communications;

import java.util.regex.Pattern;

public class SSHClientExceptionSpec {
	private Class fExceptionClass;
	private boolean fClientError;
	private boolean fConnectionError;
	private Pattern fMsgTest;
	private boolean fLogStack;
	private boolean fLog;
	
	/**
	 * Parameters come as connection error and then client error, while the fields are assigned in
	 * the other order. The pattern is compiled once here, and a null pattern matches any message.
	 */
	public SSHClientExceptionSpec(Class klass, boolean connectionError, boolean clientError, boolean logStack, boolean log, String msgTest) {
		fExceptionClass = klass;
		fClientError = clientError;
		fConnectionError = connectionError;
		fMsgTest = msgTest == null ? null : Pattern.compile(msgTest);
		fLogStack = logStack;
		fLog = log;
	}

	public Class getExceptionClass() {
		return fExceptionClass;
	}

	public boolean isClientError() {
		return fClientError;
	}

	public boolean isConnectionError() {
		return fConnectionError;
	}

	public Pattern getMsgTest() {
		return fMsgTest;
	}
	
	public boolean isLogStack() {
		return fLogStack;
	}

	public boolean isLog() {
		return fLog;
	}
}
