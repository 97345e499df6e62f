package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;
import com.glide.util.Log;

import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Optional;

/**
 * responsible for returning the appropriate revocation method
 */
class RevocationMethodsFactory {

    /**
     * Returns an Optional containing any possible revocation method object given the X509Certificate object.
     * Supports only OCSP and CRL revocation methods currently.
     * See {@link OCSPRevocationMethod} and {@link CRLRevocationMethod} for more details
     *
     * @param cert The certificate to find the revocation method on
     * @return the revocation method optional
     * @throws CertificateValidationException indicates that an error occurred while looking up revocation resources
     */
    static Optional<IRevocationMethod> getRevocationMethod(X509Certificate cert) throws CertificateValidationException {
        Objects.requireNonNull(cert, "Certificate to validate cannot be null");

        OCSPRevocationMethod ocspR = new OCSPRevocationMethod();
        if (ocspR.getCertificateExtension(cert) != null && ocspR.canFindRevocationResources(cert)) {
            return Optional.of(ocspR);
        }
        Log.debug("Cannot find OCSP endpoints. Trying CRL revocation method");

        CRLRevocationMethod crlR = new CRLRevocationMethod();
        if (crlR.canFindRevocationResources(cert)) {
            return Optional.of(crlR);
        }
        Log.debug("Cannot find ant revocation method endpoints");

        return Optional.empty();
    }
}
