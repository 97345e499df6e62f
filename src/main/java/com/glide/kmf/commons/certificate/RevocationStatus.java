package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;

import java.security.cert.X509Certificate;
import java.util.Objects;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/**
 * Maintains the status of the certificate revocation given from either OCSP or CRL
 */
enum RevocationStatus {
    GOOD("Good"),
    REVOKED("Revoked"),
    UNKNOWN("Unknown");

    private String fStatus;

    RevocationStatus(String status) {
        fStatus = status;
    }

    /**
     * For OCSP responses
     * @param response OCSP response object
     * @return the revocation status of the certificate given the SingleResponse object
     * @throws CertificateValidationException indicates the certificate status in the response is not recognized
     */
    static RevocationStatus getStatus(SingleResp response) throws CertificateValidationException {
        Objects.requireNonNull(response, "Revocation response cannot be null");
        Object status = response.getCertStatus();
        if (status == CertificateStatus.GOOD) {
            return GOOD;
        } else if (status instanceof RevokedStatus) {
            return REVOKED;
        } else if (status instanceof UnknownStatus) {
            return UNKNOWN;
        } else {
            throw new CertificateValidationException("Cannot recognize Certificate Status");
        }
    }

    /**
     * For CRL revocation method, determining if the certificate has been revoked from the given CRL
     *
     * @param x509CRLHolder The CRL object
     * @param cert The certificate object
     * @return REVOKED if the certificate is listed in the CRL, otherwise GOOD
     */
    static RevocationStatus getStatus(X509CRLHolder x509CRLHolder, X509Certificate cert) {
        if (x509CRLHolder.getRevokedCertificate(cert.getSerialNumber()) != null) {
            return REVOKED;
        } else {
            return GOOD;
        }
    }
}
