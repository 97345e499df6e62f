package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;

import java.security.cert.X509Certificate;

/**
 * An interface for the different methods of revocation
 */
interface IRevocationMethod {
	/**
	 * Checks revocation status of a certificate based on the revocation method that is being implemented
	 *
	 * @param cert the certificate to be checked
	 * @param issuerCert certificate of the cert authority
	 * @return RevocationStatus
	 */
	RevocationStatus checkRevocationStatus(X509Certificate cert, X509Certificate issuerCert) throws CertificateValidationException;

	boolean canFindRevocationResources(X509Certificate certificate) throws CertificateValidationException;

	String getRevocationName();

	String getExtensionName();
}
