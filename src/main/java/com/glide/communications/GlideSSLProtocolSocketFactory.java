package com.glide.communications;

import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.ThresholdStopWatch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.http.HttpHost;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOSession;

import sun.security.util.HostnameChecker;

/**
 *
 * This SocketFactory is used to make SSL connections to a host.
 * It verifies the hostname against the server certificate and runs OCSP revoke checks
 * on the certificate chain, as requested by the current TLS policy.
 *
 */

public class GlideSSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	public static final int DEFAULT_SO_TIMEOUT = 30000;

	public static final String HTTPCLIENT_VERIFY_HOSTNAME = "com.glide.communications.httpclient.verify_hostname";

	/**
	 * If the following property isTrue() then we will allow duplicate certificates
	 * in the Certificate Chain without raising an exception
	 */
	public static final String HTTPCLIENT_ALLOW_DUPLICATE_CERTIFICATES = "com.glide.communications.httpclient.allow_duplicate_certificates";

	/**
	 * This boolean is used in the exception path of OCSP checking. When true (i.e., the default setting),
	 * network errors encountered while perform OCSP checking, like connection errors, will cause the check
	 * to be ignored. If false, then the certificate will be deemed invalid and we will fail the exchange.
	 */
	public static final String HTTPCLIENT_ALLOW_OCSP_NETWORK_ERROR = "com.glide.communications.httpclient.ocsp_allow_network_error";

	/**
	 * If the following property is TRUE, we will call into the OCSP library
	 * to determine if a certificate has been revoked.
	 * IF the property is FALSE, then the OCSP lib is not called.
	 */
	public static final String HTTPCLIENT_VERIFY_REVOKED_CERTIFICATES = "com.glide.communications.httpclient.verify_revoked_certificate";

	/**
	 * a Glide property that controls whether the hostname is verified against the server certificate.
	 * This property defaults to false.
	 */
	public static final GlideProperty	fDoHostnameVerification		=	new GlideProperty(HTTPCLIENT_VERIFY_HOSTNAME,false);

	public static final GlideProperty	VERIFY_REVOKED_CERTIFICATE	=	new GlideProperty(HTTPCLIENT_VERIFY_REVOKED_CERTIFICATES, true);

	public static final GlideProperty	ALLOW_DUPLICATE_CERTIFICATES	=	new GlideProperty(HTTPCLIENT_ALLOW_DUPLICATE_CERTIFICATES, true);

	public static final GlideProperty	ALLOW_OCSP_NETWORK_ERROR	=	new GlideProperty(HTTPCLIENT_ALLOW_OCSP_NETWORK_ERROR, true);

	private static final GlideProperty	fDebugHostnameVerification	=	new GlideProperty("com.glide.communications.httpclient.debug_verify_hostname",false);

	private static final GlideProperty DEFAULT_SO_TIMEOUT_FOR_VERIFY =  new GlideProperty("com.glide.communications.socket.timeout", DEFAULT_SO_TIMEOUT);
	//Used to format a debug message
	private static final String	OCSP_REVOKE_CHECK_INCOMPLETE	    = "OCSP revoke check incomplete for %s (%s)";
	private static final String	OCSP_REVOKE_CHECK_ERROR				= "OCSP revoke check IOException for %s";

	private static final String OCSP_REVOKE_CHECK_SKIP_MSG = "OCSP revoke check network error skips check on %s. %s";

	private static final String DUPLICATE_CERT_ERROR = "Duplicate certificate for subject %s";

	private static final String HOSTCHECK_FAIL_MSG    = "Hostname %s did not match server certificate";

	private static final String HOSTCHECK_SUCCESS_MSG = "Hostname %s successfully matched against server certificate";

	private static final String CERTIFICATE_CHAIN_DEBUG_TITLE = "Server certificate chain: ";
	private static final String CERTIFICATE_CHAIN_DEBUG_ENTRY = "X509Certificate[%d]=%s";

	private static final String SESSION_CONTAINS_NO_CERTS_ERROR = "Session contains no certificates - Untrusted";
	private static final String NO_SERVER_CERTIFICATE_ERROR = "No server certificate found!";
	private static final String ISSUER = "issuer";
	private static final String X509 = "x509";
	private static final String NO_CERTIFICATE_FOUND_ERROR = "No %s certificate found for %s";

	private static final String TWO_STRING_MESSAGE = "%s %s";
	private static final String THRESHOLD_STOPWATCH_KEY = "GlideSSLProtocolSocketFactory.walkCertChainToCheckIfRevoked";
	private static final String HOST_BASED_TRUST_RULES_DO_NOT_APPLY = null;
	private static final String PATTERN_IS_VALID_MSG = "Valid Pattern added: %s";
	private static final String PATTERN_IS_INVALID_MSG = "Invalid pattern found for Force Verify host: %s";
	private static final String SSL = "SSL";
	private static final String PARAMETERS_MAY_NOT_BE_NULL_ERROR = "Parameters may not be null";
	private static final String NULL_TLS_POLICY_WARNING = "Invalid TLSPolicy set request: null, using default policy";

	private static volatile Set<Pattern> FORCE_VERIFY_HOSTNAMES_SET = Collections.<Pattern>emptySet();

	private static ITLSPolicy TLS_POL = new DefaultTLSPolicy(); //Global!

	public static ITLSPolicy getTLSPolicy() {  return TLS_POL;  }

	public static void setTLSPolicy(ITLSPolicy tLSPolicy) {
		if (tLSPolicy == null) {
			Log.warn(NULL_TLS_POLICY_WARNING);
			return;
		}

		TLS_POL = tLSPolicy;
	}

	//Instance Fields
	private SSLContext fSSLContext;

	/*-----------------------------------------------------------------------------------------------------*/

	/**
	 * Constructor for GlideSSLProtocolSocketFactory.
	 */
	public GlideSSLProtocolSocketFactory()
	{
		super();
	}

	private static SSLContext createGlideSSLContext() {
		return createGlideSSLContext(HOST_BASED_TRUST_RULES_DO_NOT_APPLY);
	}

	private static SSLContext createGlideSSLContext(final String hostName) {
		try {
			SSLContext context = SSLContext.getInstance(SSL);
			context.init(null,  new TrustManager[]{TLS_POL.getTrustManager(hostName) }, null);
			return context;
		} catch (Exception e) {
			 Log.error(e);
			 throw new HttpClientError(e.toString());
		} // catch(Exception e)
	}

	/**
	 * Used by the Future/Async operations to create an SSLIOSessionStrategy
	 */
	public static SSLIOSessionStrategy createGlideSSLStrategy() {
		return new SSLIOSessionStrategy(createGlideSSLContext()) {
			@Override
			protected void verifySession(HttpHost host, IOSession ioSession, SSLSession sslSession) throws SSLException {
				if (!TLS_POL.shouldVerifyHostname(host.getHostName())
						&& !TLS_POL.shouldVerifyCertificateIsNotRevoked(host.getHostName())
						&& !TLS_POL.securityVerificationIsMandatory(host.getHostName())) {
					return;
				}
				try {
					validateEndpoint(sslSession, host.getHostName());
				} catch(OCSPException e) {
					throw new SSLException(e.getMessage(), e.getCause());
				}
			}
		};
	}

	/**
	 * Use this method to set a Set of Strings that will be used for regex pattern matching to force
	 * hostname verification for this connection. If the target host matches this list then we will
	 * force verification of the host to the HttpClient and HttpComponent clients.
	 * @param forceVerifyHostnamesSet
	 */
	public static void setForceVerifyHostnamesSet(Set<String> forceVerifyHostnamesSet){
		if (forceVerifyHostnamesSet == null || forceVerifyHostnamesSet.isEmpty()) {
			FORCE_VERIFY_HOSTNAMES_SET = Collections.emptySet();
			return;
		}

		Set<Pattern> patterns = new HashSet<Pattern>(forceVerifyHostnamesSet.size());
		for (String hostPattern :  forceVerifyHostnamesSet) {
			try {
				patterns.add(Pattern.compile(hostPattern, Pattern.CASE_INSENSITIVE));
				if (fDebugHostnameVerification.isTrue())
					Log.warn(String.format(PATTERN_IS_VALID_MSG, hostPattern));
			} catch (PatternSyntaxException pse) {
				Log.warn(String.format(PATTERN_IS_INVALID_MSG,pse.toString()));
			}
		}
		FORCE_VERIFY_HOSTNAMES_SET = patterns;
	}

	/**
	 * @return Set of compiled regex compiled instructions.
	 */
	public static Set<Pattern> getForceVerifyHostnamePatternSet(){
		return Collections.unmodifiableSet(FORCE_VERIFY_HOSTNAMES_SET);
	}

	/**
	 * Returns an SSL context created for the given host.
	 * @param hostName the host the context is created for
	 */
	protected SSLContext getSSLContext(String hostName)
	{
		SSLContext context = createGlideSSLContext(hostName);
		this.fSSLContext = context;
		return context;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException
	{
		SSLSocket socket = (SSLSocket) SocketFactoryUtil.getTLSSocket(getSSLContext(host).getSocketFactory().createSocket(host, port, clientHost, clientPort));
		return prepare(socket, host, null, true);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, org.apache.commons.httpclient.params.HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		if (params == null) throw new IllegalArgumentException(PARAMETERS_MAY_NOT_BE_NULL_ERROR);

		int timeout = params.getConnectionTimeout();

		SocketFactory socketfactory = getSSLContext(host).getSocketFactory();

		if (timeout == 0)
		{
			SSLSocket socket = (SSLSocket) SocketFactoryUtil.getTLSSocket(socketfactory.createSocket(host, port, localAddress, localPort));
			return prepare(socket, host, params, true);
		}
		else
		{
			Socket socket = socketfactory.createSocket();
			try {
				setSoTimeout(socket, params);
				SocketFactoryUtil.setServerNameIndication(socket, host);
				SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
				SocketAddress remoteaddr = new InetSocketAddress(host, port);
				socket.bind(localaddr);
				socket.connect(remoteaddr, timeout);
				SSLSocket sslSocket = (SSLSocket) SocketFactoryUtil.getTLSSocket(socket);
				validateEndpoint(sslSocket,host);
				return sslSocket;
			} catch (IOException | RuntimeException e) {
				closeAfterFailure(socket, e);
				throw e;
			}
		}
	}

	/**
	 * Sets the timeout when asked, the server name and checks the endpoint, closing the socket when one of them fails.
	 */
	private SSLSocket prepare(SSLSocket socket, String host, HttpConnectionParams params, boolean setTimeout) throws IOException {
		try {
			if (setTimeout)
				setSoTimeout(socket, params);
			SocketFactoryUtil.setServerNameIndication(socket, host);
			validateEndpoint(socket,host);
			return socket;
		} catch (IOException | RuntimeException e) {
			closeAfterFailure(socket, e);
			throw e;
		}
	}

	private static void closeAfterFailure(Socket socket, Exception cause) {
		try {
			socket.close();
		} catch (IOException e) {
			cause.addSuppressed(e);
		}
	}

	private static class OCSPException extends Exception {

		static final long serialVersionUID = 1L;

		OCSPException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * This Method calls HostnameChecker to match a pattern against the Server Cert. also does OCSP revocation checks
	 * @param socket SSLSocket that established the connection
	 * @param hostname string with host name
	 * @throws HttpException
	 */
	private static void validateEndpoint(SSLSocket socket, String hostname) throws HttpException {
		try {
			validateEndpoint(socket.getSession(), hostname);
		} catch (SSLPeerUnverifiedException e) {
			throw new HttpException(e.getMessage(), e);
		} catch(OCSPException e) {
			throw new HttpException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * This method checks our list of hostname regex patterns and returns TRUE, if
	 * this hostname matches. When true, it indicates that we will require full security
	 * verification of the endpoint host, (verify that the hostname matches the cert,
	 * and ensure it has not been revoked.)
	 * @param hostName
	 * @return true if we must verify this hostname
	 */
	public static boolean securityVerificationIsMandatory(final String hostName) {
		if (StringUtil.nil(hostName)) return false;
		for (Pattern hostpattern : FORCE_VERIFY_HOSTNAMES_SET) {
			if (hostpattern.matcher(hostName).matches()) return true;
		}
		return false;
	}


	/**
	 * This Method calls HostnameChecker to match a pattern against the Server Cert. also does OCSP revocation check
	 * @param session SSLSession that established the connection
	 * @param hostName string with host name
	 * @throws SSLPeerUnverifiedException if the security checks fail, we throw an SSLPeerUnverifiedException
	 * @throws OCSPException
	 */
	private static void validateEndpoint(SSLSession session, String hostName) throws SSLPeerUnverifiedException, OCSPException {

		//Do some quick checks to determine if we have nothing to do.
		boolean forceVerifyAll = TLS_POL.securityVerificationIsMandatory(hostName);
		boolean verifyHost  = forceVerifyAll || TLS_POL.shouldVerifyHostname(hostName);
		boolean verifyCert  = forceVerifyAll || TLS_POL.shouldVerifyCertificateIsNotRevoked(hostName);

		//If neither kind of check is requested then we can skip doing any of this.
		if (! (verifyHost || verifyCert)) return;

		//We want to do *some* kind of check, so let's make sure we have the proper certs
		Certificate[] certs = getPeerCertificates(session);

		//If the session has allowed a null certificate chain, then perhaps we don't want to bother with this test
		if (certs == null) {
			return;
		}

		if (certs.length == 0 || (!( certs[0] instanceof X509Certificate))) {
			//No certificate, or it isn't an X509Certificate. We definitely want to fail that.
			throw new SSLPeerUnverifiedException(NO_SERVER_CERTIFICATE_ERROR);
		}

		//Depending on settings in Glide properties, we may log all certificates from the incoming chain, or just the server cert.
		// if hostName verification or OCSP revoke check is logged at DEBUG or higher, we should log.
		int numberOfCertsToLog = getNumberOfCertificatesToLog(certs.length);
		for (int i = 0; i < numberOfCertsToLog; i++) {
			if (i == 0) {
				Log.debug(CERTIFICATE_CHAIN_DEBUG_TITLE);
			}
			Log.debug(String.format(CERTIFICATE_CHAIN_DEBUG_ENTRY, i, certs[i]));
		}
		if (verifyHost) {
			doHostnameCheck(hostName, (X509Certificate) certs[0]);
		}

		if (verifyCert) doRevokeCheck(hostName, certs);
	}

	/**
	 * A certificate chain logging will include either every certificate in the chain up to the
	 * root certificate, or just the host certificate. We include more certificates in the output
	 * only if OCSP debugging has been enabled.
	 * @param allCertificatesCount
	 */
	private static int getNumberOfCertificatesToLog(final int allCertificatesCount) {
		return (OCSPCheck.OCSP_DEBUG_REVOKE_CHECK.isTrue()) ? allCertificatesCount : (fDebugHostnameVerification.isTrue() ? 1 : 0);
	}

	/**
	 * Sets socket timeout from HttpParams
	 * @param socket
	 * @param params
	 * @throws HttpException
	 */
	private void setSoTimeout(Socket socket, org.apache.commons.httpclient.params.HttpConnectionParams params) throws HttpException {
		try {
			int timeout =  DEFAULT_SO_TIMEOUT_FOR_VERIFY.getInt();
			if (params != null && params.getSoTimeout() > 0) {
				timeout = params.getSoTimeout();
			}
			socket.setSoTimeout(timeout);
		}
		catch (SocketException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the OCSP revoke check over the given certificate chain.
	 * @param hostname String hostname for error message
	 * @param certs Certificate Chain array
	 * @throws SSLPeerUnverifiedException  if any OCSP check fails for the chain.
	 */
	public static void doCertificateChainRevokeCheck(final String hostname, final Certificate[] certs) throws SSLPeerUnverifiedException {

		//Do some basic tests
		if (certs == null || certs.length == 0) {
			throw new SSLPeerUnverifiedException(NO_SERVER_CERTIFICATE_ERROR);
		}
		if (!(certs[0] instanceof X509Certificate)) {
			throw new SSLPeerUnverifiedException(String.format(NO_CERTIFICATE_FOUND_ERROR, X509, hostname));
		}
		try {
			doRevokeCheck(hostname, certs);
		} catch(OCSPException oe) {
			throw new SSLPeerUnverifiedException(oe.getMessage());
		}
	}

	private static void doRevokeCheck(final String hostname, final Certificate[] certs) throws SSLPeerUnverifiedException, OCSPException {

		//Handle the case where the certificate chain does not have a CA certificate
		if (certs.length == 1) {

			//A lone certificate that names an OCSP responder has no issuer in the chain to check against.
			if (hasOCSPExtension( (X509Certificate) certs[0] )) {
				throw new SSLPeerUnverifiedException(String.format(NO_CERTIFICATE_FOUND_ERROR, ISSUER, hostname));
			}
			return;
		}

		//Default case, a CA certificate exists in the chain. Do the revoke check
		for (int i = 1; i < certs.length; i++) {
			if (!(certs[i] instanceof X509Certificate)) {
				throw new SSLPeerUnverifiedException(String.format(NO_CERTIFICATE_FOUND_ERROR, X509, hostname));
			}
		}

		walkCertChainToCheckIfRevoked(hostname,certs);
	}

	private static boolean hasOCSPExtension(final X509Certificate cert) throws OCSPException {
		try {
			return (new OCSPCheck().getOCSPResponderURL(cert)) != null;
		} catch(IOException ioe) {
			Log.warn(String.format(OCSP_REVOKE_CHECK_ERROR, CertificateUtil.getCertificateCN(cert)));
			throw new OCSPException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * This method walks the certificate chain from the currently checked SSL certificate
	 * to the root CA certificate for the issuer if is a valid OCSP certificate chain,
	 * and runs the OCSP check at each node.
	 * @param certs
	 * @throws SSLPeerUnverifiedException
	 * @throws OCSPException
	 */
	private static void walkCertChainToCheckIfRevoked(final String endpointHostName, final Certificate[] certs) throws SSLPeerUnverifiedException, OCSPException {

		ThresholdStopWatch tsw = new ThresholdStopWatch();

		//Order the certificates and remove duplicates from the passed certificate array.
		X509Certificate currentCert = (X509Certificate) certs[0];
		LinkedHashMap<CertificateSignatureWrapper, X509Certificate> uniqueCerts = getUniqueCertificates(endpointHostName, certs);

		//Decide if this endpoint can pass if a network exception occurs, or if it is an absolute failure.
		boolean connectTimeoutIsAllowed = TLS_POL.shouldPassRevokeCheckOnSocketError(endpointHostName);
		OCSPCheck ocspCheck = new OCSPCheck(connectTimeoutIsAllowed);

		//Walk the chain to validate the certificates
		do {
			currentCert = getNextCheckedCertificateFromChain(endpointHostName, currentCert, uniqueCerts, ocspCheck, connectTimeoutIsAllowed);
			//Consider the key associated with the certificate just checked, and remove it from the set
			// in order to find the next element in the certificate chain.
			//Remember that we check in order, from the server certificate to the root CA certificate
			uniqueCerts.remove(new CertificateSignatureWrapper(currentCert));

		} while (uniqueCerts.size() > 0);

		tsw.log(THRESHOLD_STOPWATCH_KEY, ((X509Certificate) certs[0]).getSubjectX500Principal().toString());
	}

	/**
	 * This method finds the certificate that issued the certificate represented by currentCert.
	 * It then calls the OCSP Check to make certain currentCert has not been revoked.
	 * @param endpointHostName
	 * @param currentCert
	 * @param uniqueCerts
	 * @param ocspCheck
	 * @param connectTimeoutIsAllowed
	 * @return {@link X509Certificate} that will be checked
	 * @throws SSLPeerUnverifiedException
	 * @throws OCSPException
	 */
	private static X509Certificate getNextCheckedCertificateFromChain(final String endpointHostName, final X509Certificate currentCert, final LinkedHashMap<CertificateSignatureWrapper, X509Certificate> uniqueCerts, final OCSPCheck ocspCheck, final boolean connectTimeoutIsAllowed) throws SSLPeerUnverifiedException, OCSPException {
		for(X509Certificate candidateCert : uniqueCerts.values()) {
			if (currentCert.getIssuerX500Principal().equals(candidateCert.getSubjectX500Principal())) {
				//Found next cert to OCSP Revoke
				try {
					RevokeCheckStatus ocspResponseStatus = ocspCheck.checkIfRevoked(currentCert, candidateCert);
					if (TLS_POL.shouldFailForStatusCode(ocspResponseStatus)) {
						throw new OCSPException(String.format(OCSP_REVOKE_CHECK_INCOMPLETE, CertificateUtil.getCertificateCN(currentCert), ocspResponseStatus.getTextValue()), null);
					}
				}
				catch (SocketException | ConnectTimeoutException e) {

					if (!connectTimeoutIsAllowed) {
						throw new OCSPException(String.format(TWO_STRING_MESSAGE,e.getMessage(), CertificateUtil.getCertificateCN(currentCert)), e);
					}
					//If property was true, we ignore network-like plumbing errors.
					if (OCSPCheck.OCSP_DEBUG_REVOKE_CHECK.isTrue()) Log.debug(String.format(OCSP_REVOKE_CHECK_SKIP_MSG, CertificateUtil.getCertificateCN(currentCert), e.toString()));
				}
				catch (IOException ioe) {
					Log.warn(String.format(OCSP_REVOKE_CHECK_ERROR,CertificateUtil.getCertificateCN(currentCert)));
					//If this is some nasty I/O failure, we will abort the attempt.
					// Just generate exception and fail the certificate check.
					throw new OCSPException(ioe.getMessage(),ioe);
				}
				return candidateCert;
			}
		}
		//if we reach this point, then we can't find the proper certificate, this means we wont have a complete chain for the issuer. I.E. for revoked check.
		throw new SSLPeerUnverifiedException(String.format(NO_CERTIFICATE_FOUND_ERROR, ISSUER, CertificateUtil.getCertificateCN(currentCert)));
	}

	/**
	 * This method returns the peer certificates from the current session. If we hit an exception,
	 * then we throw an SSLPeerUnverifiedException. We also log the exception, only if <code>fDebugHostnameVerification</code>
	 * or OCSP debugging is enabled.
	 * @param session
	 * @return Certificate[] containing the peer certificates
	 * @throws SSLPeerUnverifiedException in case of failure.
	 */
	private static Certificate[] getPeerCertificates(SSLSession session) throws SSLPeerUnverifiedException{
		try {
			return session.getPeerCertificates();
		} catch (Exception e) {
			if (fDebugHostnameVerification.isTrue() || OCSPCheck.OCSP_DEBUG_REVOKE_CHECK.isTrue()) Log.debug(StringUtil.getStackTrace(e));
			throw new SSLPeerUnverifiedException(SESSION_CONTAINS_NO_CERTS_ERROR);
		}
	}

	/**
	 * Returns a LinkedHashMap with the certificates from the list, ordered to ease handling.
	 * We also eliminate certificates that are deemed duplicates based on the Signature Key value
	 * and not on whether they are the same instance, or if they are defined as having the same
	 * Subject and Issuers names.
	 * @param endpointHostName name of the endpoint.
	 * @param certs incoming certificate chain
	 * @return {@link LinkedHashMap} of the certificates
	 * @throws SSLPeerUnverifiedException if checking forbids duplicate certificates and they exist.
	 */
	private static LinkedHashMap<CertificateSignatureWrapper, X509Certificate> getUniqueCertificates(final String endpointHostName, final Certificate[] certs) throws SSLPeerUnverifiedException {
		//Order the certificates
		LinkedHashMap<CertificateSignatureWrapper, X509Certificate> uniqueCerts =  new LinkedHashMap<CertificateSignatureWrapper, X509Certificate>(certs.length);
		CertificateSignatureWrapper baseCertificate = new CertificateSignatureWrapper(certs[0]);
		for (int i = 0; i < certs.length; i++) {
			//Scan chain for duplicate certificates and remove as they are identified
			CertificateSignatureWrapper certKey = new CertificateSignatureWrapper(certs[i]);
			if (uniqueCerts.containsKey(certKey)) {
				//Duplicate key value is a problem.
				//If we were told that duplicates are to be blocked, then we fail.
				if (!TLS_POL.shouldAllowDuplicateCertificates(endpointHostName)) {
					throw new SSLPeerUnverifiedException(String.format(DUPLICATE_CERT_ERROR, CertificateUtil.getCertificateCN((X509Certificate) certs[i])));
				}
				
				//Log the problem if duplicate certificates are just not normal in your defined data centers.
				if (OCSPCheck.OCSP_DEBUG_REVOKE_CHECK.isTrue() ) Log.debug(String.format(DUPLICATE_CERT_ERROR, CertificateUtil.getCertificateCN((X509Certificate) certs[i])));
			}
			else {
				// Add the pair
				uniqueCerts.put(certKey, (X509Certificate) certs[i]);
			}
		}
		
		
		/*Remove base certificate from chain
		 * The base certificate is the starting point of the walk, so only
		 * the certificates above it remain to be matched as issuers.*/
		uniqueCerts.remove(baseCertificate);

		return uniqueCerts;
	}

	/**
	 * Matches the hostname against the given server certificate.
	 *
	 * @param hostname the host name to match
	 * @param cert the X509 certificate associated with the SSL web-srvr
	 */
	public static void doCertificateHostCheck(String hostname, X509Certificate cert) throws SSLPeerUnverifiedException
	{
		if (cert == null) throw new SSLPeerUnverifiedException(NO_SERVER_CERTIFICATE_ERROR);
		doHostnameCheck(hostname,cert);
	}

	/**
	 *
	 * @param hostName
	 * @param x509Cert
	 * @throws SSLPeerUnverifiedException
	 */
	private static void doHostnameCheck(String hostName, X509Certificate x509Cert) throws SSLPeerUnverifiedException
	{
		HostnameChecker certchecker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);

		try
		{
			certchecker.match(hostName, x509Cert);
			if (fDebugHostnameVerification.isTrue()) Log.debug(String.format(HOSTCHECK_SUCCESS_MSG,hostName));
			return;
		}
		catch (CertificateException ex) {
			if (fDebugHostnameVerification.isTrue()) Log.debug(String.format(HOSTCHECK_FAIL_MSG,hostName));
			throw new SSLPeerUnverifiedException(ex.toString());
		}
	}


	/**
	 * @param host
	 * @param port
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		SSLSocket socket = (SSLSocket) SocketFactoryUtil.getTLSSocket(getSSLContext(host).getSocketFactory().createSocket(host, port));
		return prepare(socket, host, null, false);
	}


	/**
	 * @param socket
	 * @param host
	 * @param port
	 * @param autoClose
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		SSLSocket tlsSocket = (SSLSocket) SocketFactoryUtil.getTLSSocket(getSSLContext(host).getSocketFactory().createSocket(socket, host, port, autoClose));
		return prepare(tlsSocket, host, null, false);
	}

	/**
	 * Determines whether or not the given processor is "equal" to this one.
	 *
	 * @param obj
	 *            the object to compare with
	 * @return 'true' if equal, 'false' otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		return ((obj != null) && obj.getClass().equals(GlideSSLProtocolSocketFactory.class));
	}

	/**
	 * Returns a hash code for this Java object.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode()
	{
		return GlideSSLProtocolSocketFactory.class.hashCode();
	}
}
