/*
 * Turns a JNDI NamingException from a directory call into one numeric error code, one error
 * message and a list of diagnostic lines. analyze is run by two of the constructors or can be
 * called directly. It picks one branch by exception type, then by root-cause type, then by the
 * fourth space-separated word of the exception text. Every branch calls setError, which stores the
 * code and builds the message, and notes go through info, which appends to messages and logs
 * through the shared LDAPLogger. Calling analyze again on one instance overwrites the code and
 * message but keeps adding to messages.
 */
package com.glide.sys.ldap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;

import sun.security.provider.certpath.SunCertPathBuilderException;
import sun.security.validator.ValidatorException;

/**
 * 
 * 
 * LDAP errors:
 * 
 * 32 - No such object 34 - Invalid DN syntax 49 - invalid credentials or password
 * 
 * 
 * AD errors:
 * 
 * 525 - User not found 52e - Invalid credentials 530 - Not permitted to logon at this time 532 - Password expired 533 - Account disabled 701 - Account expired 773 - User must
 * reset password
 * 
 * 
 */

public class CommonLDAPErrorAnalyzer {
	protected LDAPLogger fLDAPLogger = LDAPLogger.getInstance();

	/**
	 * Only the three-argument constructor sets these, and only the name-not-found texts in
	 * adError32 read them.
	 */
	protected String fRDN, fStartRDN;
	
	/**
	 * Grows with every info call and is never cleared here, so it holds the whole trail of every
	 * analyze call on this instance.
	 */
	protected List<String> messages = new LinkedList<String>();
	
	/**
	 * Keys are matched exactly, so a sub-error read as "52E" would not be found; only the codes
	 * the static block adds are known to adError49.
	 */
	private static Map<String, String> ADFSErrorCodeMessages = new HashMap<String, String>();
	/**
	 * Stays 0, with an empty message, until analyze runs; the no-argument constructor leaves it
	 * so.
	 */
	private int errorCode = 0;
	private String errorMessage = "";
	
	// LDAP errors
	public static final int LDAP_ERROR_NAME_NOT_FOUND = 32;
	public static final int LDAP_ERROR_INVALID_DN = 34;
	public static final int LDAP_ERROR_INVALID_CREDENTIAL = 49;
	public static final int LDAP_ERROR_UNWILLING_TO_PERFORM = 53;

	// general errors not return by directory
	public static final int LDAP_ERROR_GENEREL = 10000;
	/**
	 * These codes and the 10300, 10400 and 10500 groups below are set for failures that carry no
	 * directory result code, kept apart from result codes such as 32 or 49.
	 */
	public static final int LDAP_ERROR_MAL_FORMED_URL = 10001;
	public static final int LDAP_ERROR_UNAUTHENTICATED_BIND = 10002;
	// Communication error
	public static final int LDAP_ERROR_COMMUNICATION_EXCEPTION = 10300;
	public static final int LDAP_ERROR_SOCKET_TIMEOUT = 10301;
	public static final int LDAP_ERROR_CONNECTION_REFUSED = 10302;
	public static final int LDAP_ERROR_CONNECTION_RESET = 10303;
	public static final int LDAP_ERROR_NO_ROUTE = 10304;
	public static final int LDAP_ERROR_UNKNOW_HOST = 10305;
	// SSL errors
	public static final int LDAP_ERROR_SSL_EXCEPTION = 10400;
	public static final int LDAP_ERROR_SSL_EMPTY_CERT_STORE = 10401;
	public static final int LDAP_ERROR_SSL_CERT_NOT_FOUND = 10402;
	public static final int LDAP_ERROR_SSL_CERT_EXPIRED = 10403;
	
	public static final int LDAP_ERROR_INVALID_SEARCH_FILTER_EXCEPTION = 10500;

	static {
		ADFSErrorCodeMessages.put("525", "User not found");
		ADFSErrorCodeMessages.put("52e", "Invalid credentials");
		ADFSErrorCodeMessages.put("530", "Not permitted to logon at this time");
		ADFSErrorCodeMessages.put("532", "Password expired");
		ADFSErrorCodeMessages.put("533", "Account disabled");
		ADFSErrorCodeMessages.put("701", "Account expired");
		ADFSErrorCodeMessages.put("773", "User must reset password");
	}

	/**
	 * The names are stored before analyze because adError32 reads them while building its message.
	 */
	public CommonLDAPErrorAnalyzer(NamingException e, String rdn, String start) {
		fRDN = rdn;
		fStartRDN = start;
		analyze(e);
	}

	public CommonLDAPErrorAnalyzer() {
		super();
	}
	/**
	 * fRDN and fStartRDN stay null here, so a name-not-found message from this constructor shows
	 * the word null for both names.
	 */
	public CommonLDAPErrorAnalyzer(NamingException e) {
		analyze(e);
	}
	
	/**
	 * Three codes wrap arguments[0] in a fixed sentence and so need at least one argument; any
	 * other code joins all arguments with single spaces. For example, setError(LDAP_ERROR_GENEREL,
	 * "a", "b") gives "a b", and a single null argument becomes an empty string in the join.
	 */
	private void setError(int errorCode, String... arguments) {
		this.errorCode = errorCode;
		
		// certificate expiration message
		if (this.errorCode == LDAP_ERROR_SSL_CERT_EXPIRED)
			errorMessage = "Certificate expired on " + arguments[0] + ", upload a valid certificate";

		// LDAP timeout message
		else if (this.errorCode == LDAP_ERROR_SOCKET_TIMEOUT)
			errorMessage = "Connection timed out, failed to connect to server: " + arguments[0];
		
		// LDAP search error
		else if (this.errorCode == LDAP_ERROR_INVALID_SEARCH_FILTER_EXCEPTION)
			errorMessage = "Invalid filter specified, " + arguments[0];
		
		
		// other errors
		else
			this.errorMessage = StringUtils.join(arguments, " ");
	}
	
	/**
	 * Returns a specific error code if there is an issue analyzing an ldap context
	 * @return int errorCode
	 */
	@GlideScriptable
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Returns an error message if there is an issue analyzing an ldap context
	 * @return String errorMessage
	 */
	@GlideScriptable
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	/**
	 * Takes a NamingException, breaks it down into a more specific error
	 * @param e - the javax exception sent by an ldap context
	 */
	@GlideScriptable
	public void analyze(NamingException e) {
		// Logged first so the raw text is in messages whichever branch follows.
		String m = e.getMessage();
		info(m);
		
		// In the usual JNDI text "[LDAP: error code 49 - ...", the words split as "[LDAP:",
		// "error", "code", "49", so index 3 holds the result code.
		ArrayList al = StringUtil.split(m, " ");
		Throwable t = e.getRootCause();

		// The first matching test wins. The MalformedURLException test looks at the root cause
		// rather than e and runs before the CommunicationException test.
		if (e instanceof OperationNotSupportedException) {
			operationNotSupportedException((OperationNotSupportedException) e);
		} else if (e instanceof InvalidSearchFilterException) {
			searchFilterException((InvalidSearchFilterException) e);
		} else if (t instanceof MalformedURLException)
			urlException((MalformedURLException) t);
		else if (e instanceof CommunicationException)
			commError((CommunicationException) e);
		else if (al.size() > 3 && "49".equals(get(al, 3)))
			adError49(al);
		else if (al.size() > 3 && "34".equals(get(al, 3)))
			setError(LDAP_ERROR_INVALID_DN, "Invalid distinguished name");
		else if (al.size() > 3 && "32".equals(get(al, 3)))
			adError32(al);
		else {
			// Fallback for anything unmatched: the raw text becomes the error message and the
			// split words are noted for diagnosis.
			setError(LDAP_ERROR_GENEREL, m);
			info(al.toString());
		}
	}

	/**
	 * Returns a list of messages associated with an exception/error
	 */
	public List<String> getMessages() {
		// Returns the field itself, so the caller sees later additions.
		return messages;
	}
	
	/**
	 * Always records invalid credentials. When word 9 is AcceptSecurityContext, it takes word 12
	 * up to its first comma, so "52e," becomes "52e". If that code is known, its text "Invalid
	 * credentials" is added to messages, while the error code and message stay the generic ones.
	 */
	protected void adError49(ArrayList al) {
		setError(LDAP_ERROR_INVALID_CREDENTIAL, "Invalid credentials");
		if ("AcceptSecurityContext".equals(get(al, 9))) {
			info("AD Security error");
			String code = get(al, 12);
			code = StringUtil.split(code, ",").get(0);
			if (ADFSErrorCodeMessages.get(code) != null) {
				adErrorDecode(code);
				info("AD Error code: " + code);
			}
		} else {
			info("LDAP Error ");
		}
	}

	/**
	 * Records name-not-found with the stored names. The NameErr branch only adds an
	 * invalid-hierarchy note when word 13 starts with "best"; the code and text set here do not
	 * change.
	 */
	private void adError32(ArrayList al) {
		setError(LDAP_ERROR_NAME_NOT_FOUND, "Invalid RDN specified, '" + this.fRDN + "' does not exist within '" + this.fStartRDN + "'");
		if ("NameErr:".equals(get(al, 6))) {
			info("AD Naming Error");
			String s = new String(get(al, 13));
			if (s.startsWith("best")) {
				info("Invalid Hierarchy: '" + this.fRDN + "' does not exist within '" + this.fStartRDN + "'");
			}
		} else {
			info("LDAP Error ");
		}
	}

	/**
	 * Unknown codes add nothing to messages.
	 */
	private void adErrorDecode(String code) {
		Object o = ADFSErrorCodeMessages.get(code);
		if (o != null)
			info(o.toString());
	}

	/**
	 * Returns null instead of throwing when the list has i or fewer words, so the equals tests
	 * against fixed text simply fail on short messages.
	 */
	private String get(ArrayList al, int i) {
		if (al.size() <= i)
			return null;
		return (String) al.get(i);
	}

	/**
	 * Text mentioning "unauthenticated bind" gets its own code; any other unsupported operation is
	 * reported as code 53 with the raw text.
	 */
	private void operationNotSupportedException(OperationNotSupportedException e) {
		String errorMessage = e.getMessage();
		if (errorMessage != null && errorMessage.indexOf("unauthenticated bind") >= 0) {
			// un-authenticated "empty" bind
			setError(LDAP_ERROR_UNAUTHENTICATED_BIND, "Unauthenticated bind");
		} else {
			setError(LDAP_ERROR_UNWILLING_TO_PERFORM, errorMessage);
		}
		info("OperationNotSupportedException: " + errorMessage);
	}
	
	private void searchFilterException(InvalidSearchFilterException e) {
		String errorMessage = e.getMessage();
		setError(LDAP_ERROR_INVALID_SEARCH_FILTER_EXCEPTION, errorMessage);
		info("InvalidSearchFilterException: " + errorMessage);
	}
	
	private void urlException(MalformedURLException e) {
		String errorMessage = e.getMessage();
		setError(LDAP_ERROR_MAL_FORMED_URL, errorMessage);
		info("MalformedURLException: " + errorMessage);
	}

	/**
	 * Narrows the failure by root cause. SSL causes become empty trust store, expired certificate
	 * or missing certificate path when recognised. Timeout, no route and unknown host get their
	 * own codes. Anything else is connection reset when the text says so, else the generic
	 * communication code.
	 */
	private void commError(CommunicationException ce) {
		// LDAP Communication error: socket connection refused
		info("Communication error: " + ce.getExplanation());
		Throwable t = ce.getRootCause();
		if (t instanceof SSLException) {
			String message = t.getMessage();
			// Set first as the fallback; the checks below overwrite it only when they match.
			setError(LDAP_ERROR_SSL_EXCEPTION, message);
			// sun.security.validator.ValidatorException: PKIX path buildingfailed:
			// sun.security.provider.certpath.SunCertPathBuilderException: unable to
			// find valid certification path to requested target
			if (message != null && message.indexOf("the trustAnchors parameter must be non-empty") >= 0) {
				setError(LDAP_ERROR_SSL_EMPTY_CERT_STORE, "Certificate trust store is empty");
			} else if (t instanceof SSLHandshakeException) {
				SSLHandshakeException handshakeEx = (SSLHandshakeException) t;
				Throwable cause = handshakeEx.getCause();
				if (cause instanceof CertificateExpiredException) {
					// java.security.cert.CertificateExpiredException: NotAfter: <date>
					String expiredMessage = cause.getMessage();
					// For a cause text "NotAfter: <date>", pos is the colon and pos + 2 skips the
					// colon and the space, leaving only the date.
					int pos = expiredMessage.indexOf(':');
					String expiredDate = expiredMessage.substring(pos + 2);
					setError(LDAP_ERROR_SSL_CERT_EXPIRED, expiredDate);
				} else if (cause instanceof ValidatorException) {
					ValidatorException validateException = (ValidatorException) cause;
					Throwable validateCause = validateException.getCause();
					if (validateCause instanceof SunCertPathBuilderException) {
						setError(LDAP_ERROR_SSL_CERT_NOT_FOUND, "Could not find a valid certificate");
					}
				}
			}
		}

		else if (t instanceof SocketTimeoutException) {
			setError(LDAP_ERROR_SOCKET_TIMEOUT, ce.getMessage());
		} else if (t instanceof NoRouteToHostException) {
			setError(LDAP_ERROR_NO_ROUTE, "No route to host");
		} else if (t instanceof UnknownHostException) {
			setError(LDAP_ERROR_UNKNOW_HOST, "Unknow host " + t.getMessage());
		} else {
			String msg = ce.getMessage();
			if (msg != null && msg.indexOf("Connection reset") >= 0)
				setError(LDAP_ERROR_CONNECTION_RESET, msg);
			else
				setError(LDAP_ERROR_COMMUNICATION_EXCEPTION, msg);
		}

		// The root-cause line is noted only when a root cause exists.
		if (t == null)
			return;
		info(t.getClass().getName() + ": " + t.getMessage());
	}

	/**
	 * Every note is kept in messages and written to the info log; the empty-string concatenation
	 * hands the logger the text "null" for a null message.
	 */
	protected void info(String m) {
		messages.add(m);
		fLDAPLogger.logInfo("" + m);
	}
}
