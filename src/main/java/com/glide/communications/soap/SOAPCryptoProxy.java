/*
 * Supplies a signing key and certificates to WSS4J from one of three sources fixed by the
 * constructor: PKCS#8/PEM strings decoded on each request, ready-made key and certificate objects,
 * or a KeyStore queried by alias. Certificate lookups try the keystore first, then the certificate
 * object, then the certificate string, and wrap any failure in a WSSecurityException. verifyTrust
 * treats every certificate the proxy holds as a trust anchor. It checks the first certificate's
 * dates, runs PKIX path validation when needed, and applies subject and issuer patterns. Most
 * other Crypto operations throw.
 */
package com.glide.communications.soap;

import com.glide.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

import org.apache.axis.encoding.Base64;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.xml.security.Init;

/**
 *  SOAPCryptoProxy is a Crypto implementation used for WS-Security processing
 *  that supplies x509 certificates and private keys and checks certificate validity.
 */
public class SOAPCryptoProxy implements Crypto {

	/* Fields */

	/**
	 * The RSA private key in PKCS8 format.
	 */
	private String fKeyData = null;

	/**
	 * The X.509 certicate in PEM/Base64 format.
	 */
	private String fCertData = null;

	/**
	 * The RSA private key.
	 */
	private PrivateKey fKey = null;

	/**
	 * The X.509 certificate.
	 */
	private X509Certificate fCert = null;

	/**
	 * The keystore of private key and certificates.
	 */
	private KeyStore fKeyStore = null;


	/* Constructors */

	/**
	 * Constructor.
	 */
	public SOAPCryptoProxy() {

	}

	/**
	 * Constructor - From encoded key and certificate.
	 * 
	 * @param keyData
	 *            The RSA private key in PKCS8 format.
	 * @param certData
	 *            The X.509 certicate in PEM/Base64 format.
	 */		
	public SOAPCryptoProxy(String keyData, String certData) {

		// Only this constructor calls Init.init() to initialise the XML security library. The
		// strings are stored as given and decoded on each request, so malformed data shows up at
		// lookup time, not here.
		fKeyData = keyData;
		fCertData = certData;
		Init.init();

	}

	/**
	 * Constructor - From certificate.
	 * 
	 * @param cert
	 *            The certificate.
	 */		
	public SOAPCryptoProxy(X509Certificate cert) {

		// With only a certificate, getPrivateKey reaches getPrivateKeyByName with null key data,
		// and the resulting exception is rethrown as a WSSecurityException.
		fCert = cert;

	}

	/**
	 * Constructor - From key and certificate.
	 * 
	 * @param key
	 *            The private key.
	 * @param cert
	 *            The certificate.
	 */		
	public SOAPCryptoProxy(PrivateKey key, X509Certificate cert) {

		fKey = key;
		fCert = cert;

	}

	/**
	 * Constructor - From keyStore.
	 * 
	 * @param ks
	 *            The keystore.
	 */		
	public SOAPCryptoProxy(KeyStore ks) {

		// When a keystore is present it takes part in key lookups and has first place in
		// certificate lookups, with the WSS4J alias and password passed straight to it.
		fKeyStore = ks;

	}


	/* Methods */

	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {

		// This method and the alias, certificate-data and factory lookups below always throw
		// FAILURE, so the proxy cannot be searched by subject, issuer or certificate.
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public String getAliasForX509Cert(byte[] certBytes) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public String getAliasForX509Cert(Certificate cert) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public String getAliasForX509Cert(String subjectDN) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public byte[] getCertificateData(boolean reverse, X509Certificate[] certs) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public CertificateFactory getCertificateFactory() throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}

	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {

		try {
			// The source order is keystore, then certificate object, then decoded certificate
			// string. Any failure, including a null fCertData, is wrapped as FAILURE.
			if (fKeyStore != null) {

				// An alias with no chain in the keystore comes back as null, not as an exception.
				return toX509Chain(fKeyStore.getCertificateChain(alias));

			} else {
			
				X509Certificate cert;
				if (fCert != null) cert = fCert;
				else cert = getCertByName();
				return new X509Certificate[] { cert };

			}

		} catch (Exception e) {

			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, e);

		}

	}


	public String getDefaultX509Alias() {

		throw new RuntimeException("Unimplemented");

	}


	public KeyStore getKeyStore() {

		throw new RuntimeException("Unimplemented");

	}


	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {

		// A directly supplied key is returned without looking at identifier or password.
		if (fKey != null) return fKey;
		
		try {

			if (fKeyStore != null) {
				// A null password becomes a null char array. getKey returns null for an unknown
				// alias, and an entry that is not a private key fails the cast and is rethrown
				// below.
				return (PrivateKey) fKeyStore.getKey(identifier, password == null ? null : password.toCharArray());
			}
			return getPrivateKeyByName();

		} catch (Exception e) {

			Log.warn("Error while getting the private key by name. " + e.getMessage());
			throw new WSSecurityException(null, e);

		}

	}


	public byte[] getSKIBytesFromCert(X509Certificate cert) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public X509Certificate[] getX509Certificates(byte[] pkiPath, boolean reverse) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	public X509Certificate loadCertificate(InputStream in) throws WSSecurityException {

		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// CertificateFactory accepts both PEM and DER from the stream. Parse errors are logged
			// and rethrown as FAILURE.
			return (X509Certificate) cf.generateCertificate(in);

		} catch (CertificateException e) {

			Log.warn("SOAPCryptoProxy - loadCertificate", e);
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, e);

		}

	}


	public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {

		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE);

	}


	/**
	 * Copy a certificate chain into an X.509 certificate array.
	 */
	private static X509Certificate[] toX509Chain(Certificate[] chain) {

		// A null chain passes through as null. Each element is cast, so a non-X.509 entry throws
		// ClassCastException.
		if (chain == null) return null;
		X509Certificate[] certs = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			certs[i] = (X509Certificate) chain[i];
		}
		return certs;

	}


	/**
	 * Convert into an X.509 certificate object.
	 */		
	private X509Certificate getCertByName() throws Exception {

		CertificateFactory factory = CertificateFactory.getInstance("X509");
		// fCertData must be set. getBytes uses the platform default charset, and since PEM text is
		// ASCII the bytes come out the same under common defaults.
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(fCertData.getBytes()));

	}


	/**
	 * Convert into an X.509 certificate object from a PEM, base64 encoded form.
	 * 
	 * @param pemCert
	 *            The PEM/Base64 encoded certificate.
	 */		
	public static X509Certificate pemToX509(String pemCert) throws Exception {

		CertificateFactory factory = CertificateFactory.getInstance("X509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pemCert.getBytes()));

	}


	/**
	 * Convert into a PrivateKey object, from a PEM, PK8, base64 encoded form.
	 */		
	private PrivateKey getPrivateKeyByName() throws Exception {

		BufferedReader br = new BufferedReader(new StringReader(fKeyData));
		StringBuffer keyBuf = new StringBuffer();
		String line;
		while ((line = br.readLine()) != null) {
			// Lines starting with -----BEGIN or -----END are dropped and the Base64 body lines are
			// kept, so the key data may come with or without PEM armor.
			if (line.startsWith("-----BEGIN") || line.startsWith("-----END")) {
			} else {
				keyBuf.append(line);
				keyBuf.append("\n");
			}
		}
		br.close();
		// The decoded bytes must be a PKCS#8 RSA key. A PKCS#1 "BEGIN RSA PRIVATE KEY" body fails
		// in generatePrivate.
		PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.decode(keyBuf.toString()));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(privKeySpec);

	}

	public String getAliasForX509CertThumb(byte[] thumb) throws WSSecurityException {
		// Thumbprint lookup throws IllegalStateException rather than a WSSecurityException.
		throw new IllegalStateException("Not implemented");
	}

	/**
	 * This method and the remaining provider, identifier, byte-conversion and key-by-certificate
	 * methods throw UnsupportedOperationException, so any WSS4J path that needs them fails at
	 * runtime.
	 */
	@Override
	public String getCryptoProvider() {
		//not implemented
		throw new UnsupportedOperationException();
	}
	

	@Override
	public void setCryptoProvider(String provider) {
		// not implemented
		throw new UnsupportedOperationException();
		
		
	}

	@Override
	public String getTrustProvider() {
		// not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTrustProvider(String provider) {
		// not implemented
		throw new UnsupportedOperationException();
		
	}

	@Override
	public String getDefaultX509Identifier() throws WSSecurityException {
		// not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDefaultX509Identifier(String identifier) {
		// not implemented
		throw new UnsupportedOperationException();
		
		
	}

	@Override
	public void setCertificateFactory(CertificateFactory certFactory) {
		// not implemented
		throw new UnsupportedOperationException();

		
	}

	public byte[] getBytesFromCertificates(X509Certificate[] certs) throws WSSecurityException {
		// not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public X509Certificate[] getCertificatesFromBytes(byte[] pkiPath)
			throws WSSecurityException {
		// not implemented
		throw new UnsupportedOperationException();
	}

	/**
	 * Mirrors getCertificates(String), taking only the alias from the CryptoType. Without a
	 * keystore, the single held certificate is returned whatever the CryptoType asks for.
	 */
	@Override
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		try {
			
			if (fKeyStore != null) {

				return toX509Chain(fKeyStore.getCertificateChain(cryptoType.getAlias()));

			} else {
			
				X509Certificate cert;
				if (fCert != null) cert = fCert;
				else cert = getCertByName();
				return new X509Certificate[] { cert };

			}

		} catch (Exception e) {

			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, e);

		}
		
	}

	@Override
	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
	      // not implemented
		throw new UnsupportedOperationException();
		
		
	}

	@Override
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler)
			throws WSSecurityException {
		   // not implemented
		throw new UnsupportedOperationException();
		
		
	}

	@Override
	public PrivateKey getPrivateKey(PublicKey publicKey, CallbackHandler callbackHandler)
			throws WSSecurityException {
		   // not implemented
		throw new UnsupportedOperationException();
		
		
	}

	@Override
	public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints, Collection<Pattern> issuerCertConstraints)
			throws WSSecurityException {
		// The first certificate must be within its validity period, be one of this proxy's certificates or chain to one,
		// and match the subject and issuer constraints when there are any.
		try {
			// Only the first certificate's dates are checked here, and an expired or not-yet-valid
			// certificate maps to FAILED_CHECK with invalidCert. A null or empty array throws a
			// runtime exception at this line.
			certs[0].checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_CHECK, e, "invalidCert");
		}
		try {
			List<X509Certificate> trusted = new ArrayList<X509Certificate>();
			if (fCert != null) trusted.add(fCert);
			// fCertData is parsed again on every call, and a malformed string makes the whole
			// check fail as certpath.
			if (fCertData != null) trusted.add(getCertByName());
			if (fKeyStore != null) {
				// Each alias's certificate is added. Aliases with no certificate, or with a
				// non-X.509 one, are skipped because instanceof is false for them.
				for (String alias : Collections.list(fKeyStore.aliases())) {
					Certificate entry = fKeyStore.getCertificate(alias);
					if (entry instanceof X509Certificate) trusted.add((X509Certificate) entry);
				}
			}
			// a certificate trusted as such needs no chain, unless its revocation is to be checked
			if (enableRevocation || !trusted.contains(certs[0])) {
				// Every trusted certificate becomes an anchor, and with no trusted certificates
				// the PKIXParameters constructor throws. For a two-element array [leaf, issuer],
				// the issuer must be signed by one of these anchors and the leaf by the issuer.
				Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
				for (X509Certificate cert : trusted) anchors.add(new TrustAnchor(cert, null));
				PKIXParameters params = new PKIXParameters(anchors);
				params.setRevocationEnabled(enableRevocation);
				// The array order is the path order, leaf first. Any validation failure, including
				// an empty anchor set, is rethrown as FAILED_CHECK with certpath and the cause's
				// message.
				CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs)), params);
			}
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_CHECK, e, "certpath", new Object[] { e.getMessage() });
		}
		// getName() returns the RFC 2253 form, such as CN=a,O=b, and the patterns are matched
		// against that exact text.
		String subject = certs[0].getSubjectX500Principal().getName(), issuer = certs[0].getIssuerX500Principal().getName();
		// A null or empty collection imposes no constraint; otherwise at least one pattern must
		// match the whole name, because matches() anchors both ends. Since && binds tighter than
		// ||, failing either the subject or the issuer constraint throws.
		if (subjectCertConstraints != null && !subjectCertConstraints.isEmpty() && subjectCertConstraints.stream().noneMatch(p -> p.matcher(subject).matches())
				|| issuerCertConstraints != null && !issuerCertConstraints.isEmpty() && issuerCertConstraints.stream().noneMatch(p -> p.matcher(issuer).matches())) {
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_CHECK, "invalidCert");
		}
	}

	/**
	 * Trust can only be checked from certificates, so a bare public key always throws.
	 */
	@Override
	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
		// not supported
		throw new UnsupportedOperationException();
		
	}

}
