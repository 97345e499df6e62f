package com.glide.communications;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;

/**
 * This is the default TLSPolicy for security verification
 *
 */
public class DefaultTLSPolicy implements ITLSPolicy {

	/**
	 * A revocation status never fails the connection here; the trust manager decides what it
	 * means.
	 */
	@Override
	public boolean shouldFailForStatusCode(RevokeCheckStatus status) {
		// By default, we allow any OCSP status to reach the truststore manager for interpretation
		return false;
	}

	@Override
	public boolean shouldVerifyHostname(String hostName) {
		// Returns Glide Property value
		return GlideSSLProtocolSocketFactory.fDoHostnameVerification.isTrue();
	}

	/**
	 * This and the checks below read global properties, so the host name argument does not change
	 * their result.
	 */
	@Override
	public boolean shouldAllowDuplicateCertificates(String hostname) {
		return GlideSSLProtocolSocketFactory.ALLOW_DUPLICATE_CERTIFICATES.isTrue();
	}

	@Override
	public boolean shouldVerifyCertificateIsNotRevoked(String hostName) {
		return GlideSSLProtocolSocketFactory.VERIFY_REVOKED_CERTIFICATE.isTrue();
	}

	@Override
    public boolean shouldPassRevokeCheckOnSocketError(String hostName){
    	return GlideSSLProtocolSocketFactory.ALLOW_OCSP_NETWORK_ERROR.isTrue();
    }

	/**
	 * A chain made of a single certificate is never accepted under this policy.
	 */
	@Override
	public boolean shouldAllowSingleCertificateChain(String hostName) {
		return false;
	}

	@Override
	public boolean securityVerificationIsMandatory(String hostName) {
		return GlideSSLProtocolSocketFactory.securityVerificationIsMandatory(hostName);
	}

	/**
	 * When the trust manager trusts all certificates, the keystore passed on is null and cacerts
	 * is not loaded.
	 */
	@Override
	public TrustManager getTrustManager(String hostName)
		throws KeyStoreException, NoSuchAlgorithmException {

		// Load the default cacerts keystore unless the trust manager is configured to trust all
		KeyStore keyStore = GlideX509TrustManager.isTrustManagerTrustAll() ? null : GlideTrustStoreManager.loadCacertsKeyStore();
		// Initialize Glide Trust Manager.  The keystore is null when trusting all.
		return new GlideX509TrustManager(keyStore);
	}
}
