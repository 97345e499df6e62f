/*
 * Checks certificate chains for TLS. It either accepts every client and server chain, or passes
 * them to the platform's default trust manager built from the given KeyStore. Whether it accepts
 * everything is decided once per instance from a property, and only when hostname verification is
 * off. Before delegating, it checks the validity dates of each certificate in a non-null server
 * chain.
 */
package com.glide.communications;

import com.glide.util.GlideProperties;
import com.glide.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GlideX509TrustManager implements X509TrustManager {

	private boolean fDebug;

	public static final String PROP_TRUSTMANAGER_TRUST_ALL = "com.glide.communications.trustmanager_trust_all";

	/**
	 * This is evaluated when each instance is created, so a later change to the property affects
	 * only new instances.
	 */
	private boolean fTrustAll = isTrustManagerTrustAll();
	
	public static boolean isTrustManagerTrustAll() {
		boolean trustAll = GlideProperties.getBoolean(PROP_TRUSTMANAGER_TRUST_ALL, false);

		// hostname verification turns off trusting all certificates
		boolean verifyHost = GlideSSLProtocolSocketFactory.fDoHostnameVerification.isTrue();

		// For example, trust_all set to true with hostname verification on gives false, so the
		// standard checks stay in force.
		return trustAll && !verifyHost;
	}
	
	/*
	 * The default trust manager, used unless all certificates are trusted.
	 */
	private X509TrustManager fStandardTrustManager;

	public GlideX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		fDebug = GlideProperties.getBoolean("com.glide.communications.trustmanager_debug");
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		// Only the first manager from the factory is kept. An empty array is reported as
		// NoSuchAlgorithmException, so construction fails instead of leaving the delegate null.
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		this.fStandardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		if (fTrustAll) {
			if (fDebug)
				Log.info("GlideX509TrustManager.checkClientTrusted trust all");
			return;
		}
		fStandardTrustManager.checkClientTrusted(certificates, authType);
	}

	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		if (fTrustAll) {
			if (fDebug)
				Log.info("GlideX509TrustManager.checkServerTrusted trust all");
			return;
		}
		if (certificates != null) {
			for (int i = 0; i < certificates.length; ++i) {
				if (fDebug)
					Log.info("X509Certificate[" + i + "]=" + certificates[i]);
				// checkValidity throws a CertificateException subclass for an expired or
				// not-yet-valid certificate. That ends the check before the delegate runs.
				certificates[i].checkValidity();
			}
			fStandardTrustManager.checkServerTrusted(certificates, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		// This also delegates when every certificate is accepted, so the issuers reported still
		// come from the keystore.
		return this.fStandardTrustManager.getAcceptedIssuers();
	}

}
