package com.glide.communications;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;

/**
 * Interface for checking the policy parameters for a particular SSL connection
 */
public interface ITLSPolicy {

	/**
	 * @param host name associated with the socket connection - implementations
	 *            can determine if the policy applies
	 * @return true if peer verification must be performed for the socket
	 *         connection, false otherwise
	 */
	public boolean securityVerificationIsMandatory(String host);

	/**
	 * @return true when duplicate certificates should not be verified by the
	 *         trust manager. By default, duplicate certificates are not allowed.
	 */
	public boolean shouldAllowDuplicateCertificates(String host);

	/**
	 * @return true when the status code is not OCSP_OK
	 */
	public boolean shouldFailForStatusCode(RevokeCheckStatus code);

	/**
	 * @return true when a peer should pass the online certificate status check
	 *         if a socket error occurs during the check
	 */
	public boolean shouldPassRevokeCheckOnSocketError(String host);

	/**
	 * @return true when multiple certificate chains are not allowed. By
	 *         default, multiple chains are allowed.
	 */
	public boolean shouldAllowSingleCertificateChain(String host);

	/**
	 * @return true when the trust manager should verify that the certificate is
	 *         not revoked by a CRL.
	 */
	public boolean shouldVerifyCertificateIsNotRevoked(String host);

    /**
     * @param host name associated with the socket connection - implementations can determine the appropriate
     *               hostname verifier to use
     * @return true when the hostname verifier should be enabled
     */
	public boolean shouldVerifyHostname(String host);

    /**
     * @return an implementation of TrustManager that SSLContext will use
     */
	public TrustManager getTrustManager(String host) throws KeyStoreException, NoSuchAlgorithmException;

}
