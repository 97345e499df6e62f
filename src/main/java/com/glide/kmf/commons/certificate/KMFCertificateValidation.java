package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Covers some common validation for certificates.
 * 1. Verify certificate chain signatures.
 * 2. Verify certificate chain list has root ca.
 * 3. Verify revocation status
 */
public class KMFCertificateValidation {

	/**
	 * Default location of the JRE CA certs list
	 */
	private String fCacertsPath = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);

	/**
	 * Verifies issuer chain certificate signatures.
	 * The chain must contain at least two certificates.
	 *
	 * @param certificates issuer chain
	 * @return boolean
	 */
	public boolean verifyCertChainSignatures(X509Certificate[] certificates) throws InvalidKeyException, CertificateException, CertificateValidationException {

		if (null == certificates || certificates.length <= 1) {
			throw new CertificateValidationException("Certificate chain has to have at least two certificates");
		}

		for (int i = 0; i < certificates.length - 1; i++) {
			try {
				certificates[i].verify(certificates[i + 1].getPublicKey(), "BCFIPS");
			} catch (InvalidKeyException e) {
				throw new InvalidKeyException("Invalid key for verifying certificate's signature: " + e.toString(), e);
			} catch (CertificateException e) {
				throw new CertificateException("Invalid certificate encoding for verifying certificate's signature: " + e.toString(), e);
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateValidationException("Could not find algorithms for verifying certificate's signature " + e.toString(), e);
			} catch (NoSuchProviderException e) {
				throw new CertificateValidationException("Could not find provider for verifying certificate's signature: " + e.toString(), e);
			} catch (SignatureException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Verify the top of chain certificate is a trusted root CA AND certificates are not revoked
	 * if true, the chain is trusted.
	 * 
	 * <p>1. Check certificates in the chain list, apply truststore file (keystore) to look, 
	 * if the top certificate in the chain list is in the truststore, then we trust it</p>
	 * <p>2. Check each certificate (up until the one just below the root) on the chain is not revoked</p>
	 * 
	 * @param chainList - certificate chains list
	 * @param keystorePath - certificates trust store path
	 * @param password - truststore password (optional)
	 * @return boolean 
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertificateValidationException
	 */
	public boolean verifyCertChainRootCert(List<X509Certificate[]> chainList, String keystorePath, String password) 
			throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, CertificateValidationException {

		if(chainList == null || chainList.isEmpty()){
			throw new CertificateValidationException("Chain list can't be empty");
		}

		//load truststore
		KeyStore ks =  keystorePath.equals(fCacertsPath) ?
				loadDefaultTrustStore() : loadTrustStore(keystorePath,password);

		//go over chains
		KMFCertificateValidation verifier = new KMFCertificateValidation();
		for(X509Certificate[] certChain:chainList){
			/*since its a sorted list, we can assume the root is the last certificate*/
			X509Certificate rootCert = certChain[certChain.length-1];

			//check root is in truststore
			if(ks.getCertificateAlias(rootCert) == null){
				return false;
			}

			//check revocation on all chain certs up until root
			for(int i=0; i<certChain.length-1; ++i){		
				if(!verifier.verifyRevocationStatus(certChain[i],certChain[i+1])){
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Load keystore certificates for a given trust store
	 * 
	 * @param filePath trust store file
	 * @param password password for trust store
	 * @return KeyStore
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	private KeyStore loadTrustStore(String filePath, String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream is = new FileInputStream(new File(filePath))) {
			if(password == null){
				ks.load(is,null);
			} else {
				ks.load(is, password.toCharArray());
			}
		}

		return ks;
	}
	
	/**
	 * Get default trust store file, part of the jre under lib/security,
	 * by default containing many common known root-certs
	 * 
	 * @return KeyStore
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	private KeyStore loadDefaultTrustStore() throws NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException {
		return loadTrustStore(fCacertsPath, null);
	}

	/**
	 * Verifies the revocation status of a certificate
	 *
	 * @param cert - certificate to check for revocation
	 * @param issuerCert - issuer certificate
	 * @return boolean
	 * @throws CertificateValidationException
	 */
	public boolean verifyRevocationStatus(X509Certificate cert, X509Certificate issuerCert) throws CertificateValidationException {
		Objects.requireNonNull(cert, "Certificate to validate cannot be null");
		Objects.requireNonNull(issuerCert, "Certificate's issuer cannot be null");

		Optional<IRevocationMethod> ri = RevocationMethodsFactory.getRevocationMethod(cert);
		if (!ri.isPresent()) {
			throw new CertificateValidationException("Cannot find a revocation method to check for revocation status");
		}

		RevocationStatus rs = ri.get().checkRevocationStatus(cert, issuerCert);
		switch (rs) {
		case GOOD:
			return true;
		case REVOKED:
			return false;
		case UNKNOWN:
			throw new CertificateValidationException("Possible AIA internal error or other");
		default:
			throw new CertificateValidationException("Cannot get revocation status");
		}
	}
}
