/*
 * Checks a certificate against the CRLs named in its CRL Distribution Points extension.
 * canFindRevocationResources parses that extension through the base-class unwrapping and adds each
 * URI ending in .crl to fUrls. checkRevocationStatus calls it first, then for each collected URL
 * downloads the list, checks that the issuer signed it, and asks RevocationStatus whether the
 * certificate is listed.
 */
package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;
import com.glide.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

class CRLRevocationMethod extends ARevocationMethod {
	/**
	 * Contains all revocation distribution points urls for a CRL
	 */
	private List<String> fUrls = new ArrayList<>();

	/**
	 * CRL revocation method identifier
	 */
	private static final String fName = "CRL";

	/**
	 * ext that has reference to CRL
	 */
	private static final String fExtensionName = "CRL Distribution Points";

	@Override
	public RevocationStatus checkRevocationStatus(X509Certificate cert, X509Certificate issuerCert) throws CertificateValidationException {
		Objects.requireNonNull(cert, "Certificate to validate cannot be null");
		if(!canFindRevocationResources(cert)){
			throw new CertificateValidationException("Cannot find "+getRevocationName()+" Distribution Points for the given certificate");
		}

		// The first CRL that reports REVOKED decides the result; GOOD comes only after every
		// listed CRL was downloaded and verified without listing the certificate. A
		// CertificateValidationException from the download or the signature check is not caught
		// here, so it ends the loop.
		for (String crlUrl : fUrls) {
			try {
				X509CRLHolder x509CRL = downloadCRL(crlUrl);
				verifyCRLSignature(x509CRL, issuerCert, crlUrl);
				RevocationStatus rs =  RevocationStatus.getStatus(x509CRL, cert);
				if (rs.equals(RevocationStatus.REVOKED)) {
					return rs;
				}
			} catch (IOException e) {
				throw new CertificateValidationException("Did not get the correct CRL for the url: " + crlUrl + " Trying the next url");
			}
		}

		return RevocationStatus.GOOD;
	}

	@Override
	public boolean canFindRevocationResources(X509Certificate cert) throws CertificateValidationException {
		Objects.requireNonNull(cert, "Certificate to validate cannot be null");

		// Throws when the extension is absent, so a certificate without distribution points never
		// reaches the loop.
		CRLDistPoint distPoint = getRelevantObject(cert);

		// Only points given as a full name are read; points with no name or a name relative to the
		// CRL issuer are skipped, and within a full name only URI entries count.
		for (DistributionPoint point : distPoint.getDistributionPoints()) {
			DistributionPointName pointName = point.getDistributionPoint();

			if (pointName != null && pointName.getType() == DistributionPointName.FULL_NAME) {
				GeneralName[] generalNames = GeneralNames.getInstance(pointName.getName()).getNames();
				for (GeneralName generalName : generalNames) {
					if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
						final String url = generalName.getName().toString();
						/*
						 * only process URI's with .crl extensions.
						 */
						if (url.toLowerCase().endsWith(".crl")) {
							// The suffix test is case-insensitive, so ca.CRL is kept while
							// ca.crl.txt is only logged.
							fUrls.add(url);
						}
						else {
							Log.warn("Unexpected URI in CRL Distribution point list: " + url);
						}
					}
				}
			}
		}
		// An extension listing only non-.crl URIs gives false.
		return !fUrls.isEmpty();
	}

	/**
	 * Download crl from the given location
	 *
	 * @param crlURL Location of CRL file
	 * @return X509CRL item
	 */
	private X509CRLHolder downloadCRL(String crlURL) throws IOException, CertificateValidationException {
		InputStream crlStream = null;
		try {
			URL url = new URL(crlURL);
			crlStream = url.openStream();

			// The response body is parsed as one ASN.1 sequence holding the CertificateList, then
			// wrapped in a holder whose signature can be checked.
			ASN1InputStream ASN1is = new ASN1InputStream(crlStream);
			ASN1Sequence ASN1seq = ASN1Sequence.getInstance(ASN1is.readObject());

			return new X509CRLHolder(CertificateList.getInstance(ASN1seq));
		} catch (MalformedURLException e) {
			throw new CertificateValidationException("CRL Url is malformed", e);
		} catch (IOException e) {
			throw new CertificateValidationException("Can't reach URL: " + crlURL + " - only support HTTP", e);
		} finally {
			if (crlStream != null) {
				crlStream.close();
			}
		}
	}

	/**
	 * Verify that the CRL was signed by the issuer of the certificate
	 *
	 * @param crl downloaded CRL
	 * @param issuerCert certificate of the cert authority
	 * @param crlUrl location the CRL was downloaded from
	 */
	private void verifyCRLSignature(X509CRLHolder crl, X509Certificate issuerCert, String crlUrl) throws CertificateValidationException {
		Objects.requireNonNull(issuerCert, "Certificate's issuer cannot be null");
		try {
			// The signature is checked with the issuer certificate's public key through a JCA
			// content verifier. A false result and a failure to build the verifier or to run the
			// check both end up as CertificateValidationException.
			if (!crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerCert))) {
				throw new CertificateValidationException("CRL signature does not match the issuer for the url: " + crlUrl);
			}
		} catch (OperatorCreationException | CertException e) {
			throw new CertificateValidationException("Cannot verify CRL signature for the url: " + crlUrl, e);
		}
	}

	/**
	 * Get collected CRL urls
	 */
	List<String> getUrls() {
		return fUrls;
	}

	@Override
	CRLDistPoint getRelevantObject(X509Certificate cert) throws CertificateValidationException {
		return CRLDistPoint.getInstance(getExtensionPointObject(cert));
	}

	@Override
	byte[] getCertificateExtension(X509Certificate cert){
		return cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
	}

	@Override
	public String getRevocationName() {
		return fName;
	}

	@Override
	public String getExtensionName() {
		return fExtensionName;
	}
}
