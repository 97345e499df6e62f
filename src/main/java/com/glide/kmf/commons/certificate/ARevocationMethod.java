/*
 * Base for revocation checkers. Each subclass supplies the raw extension bytes and turns the
 * parsed ASN.1 object into its own type. getExtensionPointObject does the shared unwrapping and
 * reports a missing or unreadable extension as a CertificateValidationException.
 */
package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Abstract class used by all of the revocation methods.
 */
abstract class ARevocationMethod implements IRevocationMethod{

	abstract ASN1Object getRelevantObject(X509Certificate pCert)
			throws CertificateValidationException;

	abstract byte[] getCertificateExtension(X509Certificate certificate);

	ASN1Primitive getExtensionPointObject(X509Certificate cert) throws CertificateValidationException{
		byte[] extension = getCertificateExtension(cert);
		if(Objects.isNull(extension)){
			throw new CertificateValidationException("Certificate does not have "+getExtensionName());
		}

		try {
			// The extension bytes are a DER OCTET STRING wrapping the extension's own encoding, so
			// the wrapper is stripped first and the inner octets are read as one ASN.1 object.
			// Empty inner octets make readObject return null.
			ASN1OctetString octetString = ASN1OctetString.getInstance(extension);
			ASN1InputStream asn1InOctets = new ASN1InputStream(octetString.getOctets());
			ASN1Primitive obj = asn1InOctets.readObject();
			if (null == obj) {
				throw new CertificateValidationException("Cannot find correct certificate extension object");
			}
			return obj;
		} catch (IOException e) {
			throw new CertificateValidationException("Error in reading certificate to get "+getRevocationName()+" urls" + e.toString(), e);
		}
	}
}
