/*
 * Checks whether an X.509 certificate has been revoked by asking the OCSP responders listed in its
 * Authority Information Access extension. canFindRevocationResources collects responder URLs into
 * the instance list. checkRevocationStatus first consults a cache shared by all instances, then
 * builds a nonce-bearing request and posts it to each URL in turn until one gives a usable single
 * response. It checks the response's signature, nonce and certificate ID before the status is
 * trusted, and caches GOOD answers. The nonce and max-age fields are set during a check, so an
 * instance should not run two checks at once.
 */
package com.glide.kmf.commons.certificate;

import com.glide.kmf.commons.CertificateValidationException;
import com.glide.lock.JVMLock;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * OCSP specific revocation methods
 *
 */
class OCSPRevocationMethod extends ARevocationMethod {
    /**
     * Responder URLs in extension order; canFindRevocationResources appends without clearing, so
     * repeated calls on one instance add the same URLs again.
     */
    private List<String> fUrls = new ArrayList<>();
    private static final String fName = "OCSP";
    private static final String fExtensionName = "Authority Information Access Points";
    private static final String fAcceptType = "Accept";
    private static final String fOcspContent = "application/ocsp-request";
    private static final String fOcspResponse = "application/ocsp-response";
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String MAX_AGE = "max-age";
    /**
     * The OCSP responseStatus value meaning "successful"; any other status makes the check move on
     * to the next URL.
     */
    private static final int fSuccessfulStatus = 0;
    /** Connect and read timeouts for the responder, the HTTP client's defaults */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 175 * 1000;
    /**
     * Static, so every instance shares one cache; the first constructor call creates and builds
     * it.
     */
    private static IRevocationCache fCache = null;
    /**
     * Max-age seconds from the last responder's Cache-Control header, 0 when absent; used when a
     * GOOD answer is cached.
     */
    private long fMaxAge;

    /**
     * Set by generateOCSPRequest and read when the response is checked, so the request must be
     * generated on the same instance before its response is verified.
     */
    private byte[] nonce;

    /**
     * Defaults to {@link KMFDefaultOCSPCache} .
     */
    OCSPRevocationMethod() {
        if (fCache == null) {
            // Loading in the cache
            KMFDefaultOCSPCache cache = new KMFDefaultOCSPCache();
            cache.buildCache();
            fCache = cache;
        }
    }

    @Override
    public RevocationStatus checkRevocationStatus(X509Certificate cert, X509Certificate issuerCert)
            throws CertificateValidationException {
        Objects.requireNonNull(cert, "Certificate to validate cannot be null");
        Objects.requireNonNull(issuerCert, "Certificate's issuer cannot be null");

        // The Base64 text of the certificate's signature is the cache key, for both lookup and
        // insert.
        String signature = Base64.getEncoder().encodeToString(cert.getSignature());
        // The lock is named after the cache and held across lookup, network calls and insert, so
        // checks against the same cache run one at a time.
        JVMLock checkLock = new JVMLock(fCache.getCacheName()); // Each cache will have its own key.
        checkLock.get();
        try {
            // A cached entry counts as GOOD with no network call; only GOOD results are ever
            // inserted.
            if (fCache.getCacheEntry(signature) != null) {
                return RevocationStatus.GOOD;
            }

            // Generate OCSP request object
            OCSPReq request = generateOCSPRequest(cert, issuerCert);

            if (!canFindRevocationResources(cert)) {
                throw new CertificateValidationException("Cannot find revocation endpoint for the given certificate");
            }
            for (String url : fUrls) {
                SingleResp[] responses;
                try {
                    OCSPResp ocspResp = getOCSPResponse(url, request);
                    // A non-successful responder status (for example tryLater) skips to the next
                    // URL, but an IOException from getOCSPResponse propagates and ends the check.
                    if (fSuccessfulStatus != ocspResp.getStatus()) {
                        Log.debug("Did not get the correct response from server for the url: " + url + " Trying the next url");
                        continue;
                    }

                    BasicOCSPResp basicResp = (BasicOCSPResp) ocspResp.getResponseObject();
                    if (null == basicResp) {
                        throw new CertificateValidationException("OCSP revocation response object is empty");
                    }
                    // Accepts a signature by the issuer itself or by a delegated responder
                    // certificate; see isResponseSignatureValid.
                    if (!isResponseSignatureValid(basicResp, issuerCert)) {
                        throw new CertificateValidationException("OCSP response signature could not be verified");
                    }
                    Extension returnNonce = basicResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                    // A response without a nonce is accepted; one with a nonce must match the
                    // request's bytes exactly.
                    if (null == returnNonce) {
                        Log.debug("OCSP Response does not include nonce");
                    } else if(!Arrays.equals(returnNonce.getExtnValue().getOctets(), nonce)) {
                        throw new CertificateValidationException("OCSP nonce response does not match request nonce");
                    }
                    responses = basicResp.getResponses();
                } catch (OCSPException e) {
                    throw new CertificateValidationException("Could not retrieve an OCSP response object: " + e.toString(), e);
                }

                // Zero or several single responses are not used; the loop goes on to the next URL.
                if (responses != null && responses.length == 1) {
                    SingleResp sigResp = responses[0];
                    // The CertID holds the issuer name hash, issuer key hash and serial, so
                    // equality ties the answer to the certificate asked about.
                    if (!request.getRequestList()[0].getCertID().equals(sigResp.getCertID())) {
                        throw new CertificateValidationException("OCSP response does not match the requested certificate");
                    }
                    // Get the status from the basic response
                    RevocationStatus status = RevocationStatus.getStatus(sigResp);
                    if (RevocationStatus.getStatus(sigResp).equals(RevocationStatus.GOOD)) {
                        // The cache gets the header max-age and the response's nextUpdate, which
                        // may be null.
                        fCache.insertCacheEntry(signature, fMaxAge, getNextUpdate(sigResp));
                    }
                    return status;
                }
            }
        } finally {
            checkLock.release();
        }
        // Reached only when every URL was tried without a returned status.
        throw new CertificateValidationException("Could not retrieve revocation status from OCSP response object!");
    }

    @Override
    public boolean canFindRevocationResources(X509Certificate cert) throws CertificateValidationException {
        Objects.requireNonNull(cert, "Certificate to validate cannot be null");
        AuthorityInformationAccess authorityInformationAccess = getRelevantObject(cert);
        // Each access description pairs a method OID with a location; caIssuers and other methods
        // are skipped by the check below.
        for (AccessDescription accessDescription : authorityInformationAccess.getAccessDescriptions()) {
            ASN1ObjectIdentifier OCSPOid = X509ObjectIdentifiers.ocspAccessMethod;
            GeneralName generalName = accessDescription.getAccessLocation();
            String url = generalName.getName().toString();
            ASN1ObjectIdentifier acessMethod = accessDescription.getAccessMethod();
            if (acessMethod.equals(OCSPOid) && !StringUtil.nil(url)) {
                fUrls.add(url);
            }
        }
        return !fUrls.isEmpty();
    }

    /**
     * Generate an OCSP Request from a certificate
     *
     * @param cert The certificate to generate an OCSP request
     * @param issuerCert The issuer of the certificate
     * @return An {@link OCSPReq} for a given certificate
     * @throws CertificateValidationException indicates that error occurred while generating the request
     */
    private OCSPReq generateOCSPRequest(X509Certificate cert, X509Certificate issuerCert) throws CertificateValidationException {
        try {
            DigestCalculatorProvider digestCalc = new JcaDigestCalculatorProviderBuilder().build();
            // SHA-1 is used for the name and key hashes of the issuer, with the subject's serial
            // number.
            CertificateID certID = new CertificateID(digestCalc.get(CertificateID.HASH_SHA1),
                    new X509CertificateHolder(issuerCert.getEncoded()), cert.getSerialNumber());
            // Generate the OCSP request object
            OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
            reqBuilder.addRequest(certID);
            // generating a nonce using long
            nonce = BigInteger.valueOf(System.currentTimeMillis()).toByteArray();
            // Marked non-critical.
            Extension[] certExt = new Extension[] {
                    new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))
            };
            Extensions certExts = new Extensions(certExt);

            reqBuilder.setRequestExtensions(certExts);
            return reqBuilder.build();
        } catch (OperatorCreationException e) {
            throw new CertificateValidationException("Could not build digest calculator correctly: " + e.toString(), e);
        } catch (CertificateEncodingException e) {
            throw new CertificateValidationException("Error occurred in encoding certificate: " + e.toString(), e);
        } catch (OCSPException e) {
            throw new CertificateValidationException("Error occurred in generating Certificate ID: " + e.toString(), e);
        } catch (IOException e) {
            throw new CertificateValidationException("Could not build certificate holder because of corrupted data or incorrect structure: " + e.toString(), e);
        }
    }

    /**
     * Obtains an OCSP response from the URL
     *
     * @param ocspurl The url to access OCSP services
     * @param req     The generated OCSP request object
     * @return The OCSPResp object used to retrieve revocation status
     * @throws CertificateValidationException indicates that the ocspurl given is not http or the request failed
     */
    private OCSPResp getOCSPResponse(String ocspurl, OCSPReq req) throws CertificateValidationException {
        try {
            // Only allow HTTP
            if (!ocspurl.startsWith("http")) {
                throw new CertificateValidationException("OCSP only supports HTTP");
            } else {
                byte[] array = req.getEncoded();
                URL url = new URL(ocspurl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("Content-Type", fOcspContent);
                connection.setRequestProperty(fAcceptType, fOcspResponse);
                // Enabling output makes HttpURLConnection send the body as a POST.
                connection.setDoOutput(true);
                OutputStream outStream = connection.getOutputStream();
                DataOutputStream data = new DataOutputStream(new BufferedOutputStream(outStream));
                data.write(array);
                data.flush();
                // Closing the stream finishes the request body before any response data is read.
                data.close();
                // Reading a header sends the request if needed and waits for the response headers.
                String cacheAge = connection.getHeaderField(CACHE_CONTROL);
                fMaxAge = getMaxAgeFromHeader(cacheAge);
                // Check for errors
                int responseCode = connection.getResponseCode();

                // Any status outside 200 to 299, for example 404 or 500, throws here.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new CertificateValidationException(
                            String.format("Error getting OCSP response. Response code is %d ", responseCode));
                }
                // Read the OCSP response
                try (InputStream in = connection.getInputStream()) {
                    // The body is parsed as a DER OCSP response; a malformed body raises
                    // IOException, wrapped below.
                    return new OCSPResp(in);
                }
                } finally {
                    // Runs on every exit, including the return above and every throw.
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            throw new CertificateValidationException("Cannot get OCSP response from url: " + ocspurl, e);
        }
    }

    /**
     * Returns the same list object that canFindRevocationResources appends to.
     */
    List<String> getUrls() {
        return fUrls;
    }

    @Override
    AuthorityInformationAccess getRelevantObject(X509Certificate cert) throws CertificateValidationException {
        return AuthorityInformationAccess.getInstance(getExtensionPointObject(cert));
    }

    @Override
    byte[] getCertificateExtension(X509Certificate cert) {
        // Returns null when the certificate has no AIA extension, which the factory tests before
        // calling canFindRevocationResources.
        return cert.getExtensionValue(Extension.authorityInfoAccess.getId());
    }

    @Override
    public String getRevocationName() {
        return fName;
    }

    @Override
    public String getExtensionName() {
        return fExtensionName;
    }

    /**
     * Uses the same key form as checkRevocationStatus, the Base64 certificate signature, but does
     * not take the cache lock.
     */
    public boolean checkIfExistsInCache(String signature) {
        return fCache.getCacheEntry(signature) != null;
    }

    private long getMaxAgeFromHeader(String cacheValue) {
        long age = 0;
        // Cache Response
        if (cacheValue != null) {
            // Whitespace is removed first, so "no-cache, max-age = 600" becomes
            // "no-cache,max-age=600".
            cacheValue = cacheValue.replaceAll("\\s+", "");
            String[] elements = cacheValue.split(",");
            for (String s : elements) {
                // The first directive starting with max-age wins; for "max-age=600" the text after
                // '=' gives 600.
                if (s.startsWith(MAX_AGE)) {
                    int index = s.indexOf("=");
                    index++;
                    cacheValue = s.substring(index);
                    age = Long.parseLong(cacheValue);
                    return age;
                }
            }
        }
        // 0 when the header is absent or has no max-age directive.
        return age;
    }

    private boolean isResponseSignatureValid(BasicOCSPResp basicResp, X509Certificate issuerCert)
            throws CertificateValidationException {
        try {
            JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
            // The direct case: the CA that issued the certificate signed the response with its own
            // key.
            if (basicResp.isSignatureValid(verifierBuilder.build(issuerCert))) {
                return true;
            }
            X509CertificateHolder issuerHolder = new X509CertificateHolder(issuerCert.getEncoded());
            // Delegated case: an embedded responder certificate is accepted only if issued by the
            // same CA, valid now, signed by the CA and marked for OCSP signing.
            for (X509CertificateHolder responderCert : basicResp.getCerts()) {
                if (!responderCert.getIssuer().equals(issuerHolder.getSubject())
                        || !responderCert.isValidOn(new Date())
                        || !responderCert.isSignatureValid(verifierBuilder.build(issuerHolder))) {
                    continue;
                }
                Extension ekuExt = responderCert.getExtension(Extension.extendedKeyUsage);
                // A certificate without the extended key usage extension, or without the OCSP
                // signing purpose, is skipped.
                if (ekuExt == null
                        || !ExtendedKeyUsage.getInstance(ekuExt.getParsedValue()).hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
                    continue;
                }
                if (basicResp.isSignatureValid(verifierBuilder.build(responderCert))) {
                    return true;
                }
            }
            // False when the issuer's key fails and no embedded certificate passes, including when
            // the response carries none.
            return false;
        } catch (OperatorCreationException | CertException | CertificateException | IOException | OCSPException e) {
            throw new CertificateValidationException("Could not verify OCSP response signature: " + e.toString(), e);
        }
    }

    private Date getNextUpdate(SingleResp sigResp) {
        // Null when the responder gave no nextUpdate time.
        Date nextUpdate = sigResp.getNextUpdate();
        Log.debug("OCSP certificate revocation status GOOD, Next Update " + nextUpdate);
        return nextUpdate;
    }
}
