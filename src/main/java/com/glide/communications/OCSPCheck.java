/*
 * Decides whether an X509 certificate is revoked by posting an OCSP request to the responder URL
 * in its AuthorityInfoAccess extension, and lets the certificate pass whenever no definite answer
 * arrives. checkIfRevoked drives the flow: it finds the URL and consults static LRU caches of
 * checked and revoked certificate signatures. It skips the check while that URL is in a timeout
 * deferral; otherwise, under a lock named after the subject CN, it rechecks those caches, builds a
 * request with a nonce, sends it and verifies the reply in handleResponse. Good results are cached
 * with an expiry taken from Cache-Control max-age, the reply's nextUpdate, or a configured number
 * of minutes, and revoked results are cached with their revocation time. Connect timeouts are
 * counted per URL in a third cache, and past a threshold further checks to that URL are deferred
 * for a period.
 */
package com.glide.communications;

import com.glide.lock.JVMLock;
import com.glide.sys.cache.IExpiringCacheEntry;
import com.glide.sys.cache.SynchronizedLRUCache;
import com.glide.util.BoundedIntProperty;
import com.glide.util.GlideProperty;
import com.glide.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Checks certificate revocation using the Online Certificate Status Protocol
 * (OCSP).
 */
public class OCSPCheck {

	/** Used for development and field debugging only. */
	protected static final GlideProperty OCSP_DEBUG_REVOKE_CHECK = new GlideProperty(
			"com.glide.communications.ocsp.debug_revoke_check", false);

	private static final long ONE_MINUTE_MILLIS = 60000;

	/**
	 * Property names read through the BoundedIntProperty and GlideProperty fields below; changing
	 * one of the three cache-size properties also resizes its live cache.
	 */
	private static final String OCSP_CHECK_DEFAULT_EXPIRATION_MINUTES = "com.glide.communications.ocsp.check.default_expiration_minutes";
	private static final String OCSP_CHECK_INCREMENT_OUTBOUND_COUNT = "com.glide.communications.ocsp.check.increment_outbound_count";
	private static final String OCSP_CHECKED_CACHE_MAX_SIZE = "com.glide.communications.ocsp.checked_cache.max_size";
	private static final String OCSP_REVOKED_CACHE_MAX_SIZE = "com.glide.communications.ocsp.revoked_cache.max_size";
	private static final String OCSP_TIMEOUT_CACHE_MAX_SIZE = "com.glide.communications.ocsp.timeout_cache.max_size";

	/**
	 * Names given to the three caches, used in their build and resize log lines.
	 */
	private static final String OCSP_REVOKED_CERTIFICATE_CACHE = "OCSPRevokedCertificateCache";
	private static final String OCSP_CHECKED_CERTIFICATE_CACHE = "OCSPCheckedCertificateCache";
	private static final String OCSP_TIMEOUT_ERROR_CACHE = "OCSPTimeoutErrorCache";

	/**
	 * These three properties drive CommunicationErrorEntry: timeouts are counted within the
	 * counting period, and once the count exceeds the threshold, checks to that URL are deferred
	 * for the deferral period.
	 */
	private static final String OCSP_TIMEOUT_COUNT_THRESHOLD = "com.glide.communications.ocsp.timeout_count_threshold";
	private static final String OCSP_TIMEOUT_COUNTING_PERIOD = "com.glide.communications.ocsp.timeout_counting_period";
	private static final String OCSP_TIMEOUT_DEFERRAL_PERIOD = "com.glide.communications.ocsp.timeout_deferral_period";
	private static final String OCSP_HTTP_DEBUG_MSG = "OCSPCheck HTTP status: %d, error message: %s";

	private static final String OCSP_TIMEOUT_MSG = "OCSPCheck connection timeout: %s";
	private static final String OCSP_ERROR_MSG = "OCSPCheck authority: %s, error: %s";
	private static final String OCSP_CHECK_LOCK_PREFIX = "OCSPCheck CN: ";
	private static final String OCSP_CACHES_BUILD_MSG = "%s build with max capacity %d";
	private static final String OCSP_CACHES_RESIZE_MSG = "%s resize with max capacity %d";

	/**
	 * Source of a RevocationCheckEntry's expiry: the HTTP max-age header, the reply's nextUpdate,
	 * or the configured expiration minutes when neither is present.
	 */
	private enum RecheckTimeType {
		MAX_AGE, NEXT_UPDATE, PROPERTY
	}

	/**
	 * Overriding notify lets a change to the size property reach the live cache through
	 * resizeCheckedCache; the two size properties below do the same for their own caches.
	 */
	private static final BoundedIntProperty CHECKED_CACHE_MAX_SIZE = new BoundedIntProperty(
			OCSP_CHECKED_CACHE_MAX_SIZE, 32, 8, Integer.MAX_VALUE) {
		@Override
		public void notify(String propertyName, String changedFrom, String changedTo) {
			super.notify(propertyName, changedFrom, changedTo);
			OCSPCheck.resizeCheckedCache();
		}
	};

	private static final BoundedIntProperty REVOKED_CACHE_MAX_SIZE = new BoundedIntProperty(
			OCSP_REVOKED_CACHE_MAX_SIZE, 16, 8, Integer.MAX_VALUE) {
		@Override
		public void notify(String propertyName, String changedFrom, String changedTo) {
			super.notify(propertyName, changedFrom, changedTo);
			OCSPCheck.resizeRevokedCache();
		}
	};

	private static final BoundedIntProperty TIMEOUT_CACHE_MAX_SIZE = new BoundedIntProperty(
			OCSP_TIMEOUT_CACHE_MAX_SIZE, 16, 8, Integer.MAX_VALUE) {
		@Override
		public void notify(String propertyName, String changedFrom, String changedTo) {
			super.notify(propertyName, changedFrom, changedTo);
			OCSPCheck.resizeTimeoutCache();
		}
	};

	/**
	 * Minutes a checked entry stays valid when the response gives neither max-age nor nextUpdate;
	 * it is read at each isExpired call, so a change also applies to entries already cached.
	 */
	private static final BoundedIntProperty fExpirationOffsetInMinutes = new BoundedIntProperty(
			OCSP_CHECK_DEFAULT_EXPIRATION_MINUTES, 60, 0, Integer.MAX_VALUE);

	private static final BoundedIntProperty fTimeoutCountThreshold = new BoundedIntProperty(OCSP_TIMEOUT_COUNT_THRESHOLD,
			5, 0, Integer.MAX_VALUE);

	private static final BoundedIntProperty fTimeoutCountingPeriodInMinutes = new BoundedIntProperty(OCSP_TIMEOUT_COUNTING_PERIOD,
			60, 0, Integer.MAX_VALUE);

	private static final BoundedIntProperty fTimeoutDeferralPeriodInMinutes = new BoundedIntProperty(OCSP_TIMEOUT_DEFERRAL_PERIOD,
			60, 0, Integer.MAX_VALUE);

	/**
	 * When this property is false, sendOCSPRequest calls disableOutboundWatcher on every request
	 * it builds.
	 */
	private static final GlideProperty INCREMENT_OUTBOUND_COUNT = new GlideProperty(OCSP_CHECK_INCREMENT_OUTBOUND_COUNT,
			false);

	/**
	 * Shared by every request; it refuses every retry, so a failed post is reported once and a
	 * connect timeout is counted once per call.
	 */
	private static final OCSPRetryHandler OCSP_RETRY_HANDLER = new OCSPRetryHandler();

	private static final String OCSP_CONTENT_TYPE = "application/ocsp-request";

	/**
	 * Built by the static initializer; the checked cache maps a CertificateSignatureWrapper to a
	 * RevocationCheckEntry, the revoked cache maps it to revocation time text, and the timeout
	 * cache maps a responder URL to a CommunicationErrorEntry.
	 */
	private static SynchronizedLRUCache CHECKED_CACHE = null;
	private static SynchronizedLRUCache REVOKED_CACHE = null;
	private static SynchronizedLRUCache TIMEOUT_CACHE = null;

	/**
	 * When false, timeouts are only logged, no timeout entries are added or removed, and deferral
	 * is never consulted.
	 */
	private boolean fTrackCommunicationErrors = true;

	static final class OCSPRetryHandler implements HttpMethodRetryHandler {
		@Override
		public boolean retryMethod(final org.apache.commons.httpclient.HttpMethod method, final IOException exception,
				int executionCount) {
			return false; // we don't want to retry
		}
	}

	static {
		// Static fields are initialized in textual order before this block runs, so the property
		// fields and the null cache initializers above are already done; moving this block above
		// the cache declarations would let their null initializers discard the caches built here.
		addSecurityProvider();
		buildCheckedCache();
		buildRevokedCache();
		buildTimeoutCache();
	}

	public OCSPCheck() {
		// by default, must track communication errors
	}

	public OCSPCheck(boolean trackCommunicationErrors) {
		super();
		fTrackCommunicationErrors = trackCommunicationErrors;
	}

	private static void addSecurityProvider() {
		try {
			if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
				logProviderSource();
			}
			// Security.addProvider returns the position at which the provider was installed, or -1
			// if a provider of that name is already present; the request and verifier code later
			// selects it by the name BCFIPS.
			int providerPosition = Security.addProvider(new BouncyCastleFipsProvider());
			Log.info("OCSPCheck adding BouncyCastle provider at " + providerPosition);
		} catch (SecurityException se) {
			Log.error("OCSPCheck unable to add BouncyCastle provider " + se);
		}
	}

	private static void buildCheckedCache() {
		Log.info(String.format(OCSP_CACHES_BUILD_MSG, OCSP_CHECKED_CERTIFICATE_CACHE,
				CHECKED_CACHE_MAX_SIZE.getInt()));
		CHECKED_CACHE = new SynchronizedLRUCache(CHECKED_CACHE_MAX_SIZE.getInt());
		CHECKED_CACHE.setName(OCSP_CHECKED_CERTIFICATE_CACHE);
	}

	/**
	 * Applies a changed size property to the live cache; if the cache already holds more entries
	 * than the new maximum, it is cleared, so those certificates are checked with OCSP again.
	 */
	private static void resizeCheckedCache() {
		int newMaxSize = CHECKED_CACHE_MAX_SIZE.getInt();
		Log.info(String.format(OCSP_CACHES_RESIZE_MSG, OCSP_CHECKED_CERTIFICATE_CACHE, newMaxSize));
		CHECKED_CACHE.setMaxSize(newMaxSize);
		if (newMaxSize < CHECKED_CACHE.size()) {
			CHECKED_CACHE.clear();
		}
	}

	private static void buildRevokedCache() {
		Log.info(String.format(OCSP_CACHES_BUILD_MSG, OCSP_REVOKED_CERTIFICATE_CACHE,
				REVOKED_CACHE_MAX_SIZE.getInt()));
		REVOKED_CACHE = new SynchronizedLRUCache(REVOKED_CACHE_MAX_SIZE.getInt());
		REVOKED_CACHE.setName(OCSP_REVOKED_CERTIFICATE_CACHE);
	}

	/**
	 * Same steps as resizeCheckedCache; clearing drops cached revocations, which are then looked
	 * up from the responder again.
	 */
	private static void resizeRevokedCache() {
		int newMaxSize = REVOKED_CACHE_MAX_SIZE.getInt();
		Log.info(String.format(OCSP_CACHES_RESIZE_MSG, OCSP_REVOKED_CERTIFICATE_CACHE, newMaxSize));
		REVOKED_CACHE.setMaxSize(newMaxSize);
		if (newMaxSize < REVOKED_CACHE.size()) {
			REVOKED_CACHE.clear();
		}
	}

	private static void buildTimeoutCache() {
		Log.info(String.format(OCSP_CACHES_BUILD_MSG, OCSP_TIMEOUT_ERROR_CACHE,
				TIMEOUT_CACHE_MAX_SIZE.getInt()));
		TIMEOUT_CACHE = new SynchronizedLRUCache(TIMEOUT_CACHE_MAX_SIZE.getInt());
		TIMEOUT_CACHE.setName(OCSP_TIMEOUT_ERROR_CACHE);
	}

	/**
	 * Same steps as resizeCheckedCache; clearing here also ends any deferral in progress, since
	 * deferral state lives in these entries.
	 */
	private static void resizeTimeoutCache() {
		int newMaxSize = TIMEOUT_CACHE_MAX_SIZE.getInt();
		Log.info(String.format(OCSP_CACHES_RESIZE_MSG, OCSP_TIMEOUT_ERROR_CACHE, newMaxSize));
		TIMEOUT_CACHE.setMaxSize(newMaxSize);
		if (newMaxSize < TIMEOUT_CACHE.size()) {
			TIMEOUT_CACHE.clear();
		}
	}

	/**
	 * Logs where the provider class was loaded from, using the protection domain's text up to its
	 * first newline, shortened to the part from its last slash; text without a newline logs that
	 * the source is unavailable.
	 */
	private static void logProviderSource() throws SecurityException {
		// Concatenating with an empty string turns a null protection domain into the text null
		// instead of throwing.
		String bcSource = "" + BouncyCastleFipsProvider.class.getProtectionDomain();

		int position = bcSource.indexOf('\n');
		if (position == -1) {
			Log.debug("BouncyCastle provider source not available");
			return;
		}

		bcSource = bcSource.substring(0, position);
		position = bcSource.lastIndexOf('/');
		Log.debug("BouncyCastle provider source " + (position == -1 ? bcSource : bcSource.substring(position)));
	}

	/**
	 * Goes to the OCSP Responder listed in the subject and checks if the
	 * certificate is revoked
	 *
	 * @return the status derived from the OCSP response status; UNKNOWN_STATUS_CODE,
	 *         not cached, for a response that is not verified
	 * @throws HttpException if the certificate is revoked or the request fails
	 * @throws IOException
	 */
	public RevokeCheckStatus checkIfRevoked(X509Certificate cert, X509Certificate issuerCert) throws HttpException, IOException {

		// A certificate with no OCSP responder URL passes as SUCCESSFUL without any request being
		// sent.
		String ocspUrl = getOCSPResponderURL(cert);
		if (ocspUrl == null) {
			if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
				Log.debug("Skipping OCSP check, AuthorityInfoAccess extension is not present in certificate for "
						+ CertificateUtil.getCertificateCN(cert));
			}
			return RevokeCheckStatus.SUCCESSFUL; // going to support
		}

		String subjectCertCommonName = CertificateUtil.getCertificateCN(cert);
		if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
			Log.debug("OCSPCheck subjectCN: " + subjectCertCommonName);
			Log.debug("OCSPCheck issuerCN:  " + CertificateUtil.getCertificateCN(issuerCert));
		}

		// The wrapper built from the certificate is the key for both the checked and the revoked
		// cache lookups below.
		CertificateSignatureWrapper certSignature = new CertificateSignatureWrapper(cert);

		// check CHECKED cache unlocked
		RevocationCheckEntry revocationCheck = (RevocationCheckEntry) CHECKED_CACHE.get(certSignature);
		if (revocationCheck != null) {
			return RevokeCheckStatus.SUCCESSFUL;
		}

		// check REVOKED cache unlocked
		String revokedOn = (String) REVOKED_CACHE.get(certSignature);
		if (revokedOn != null) {
			throw new HttpException("Server certificate cached revoked " + revokedOn);
		}

		// check revocation status only if off nominal conditions not present
		if (fTrackCommunicationErrors && endpointCheckingIsDeferred(ocspUrl)) {
			return RevokeCheckStatus.SUCCESSFUL; // going to support
		}

		// path not cached or cached entry expired; lock and proceed to send OCSP
		// request
		int ocspResponseStatusCode = -1;
		// The lock is named after the subject CN and released in finally; the caches and deferral
		// are checked again under it because another thread may have finished a request for this
		// certificate while this one waited.
		JVMLock certificateLock = new JVMLock(OCSP_CHECK_LOCK_PREFIX + subjectCertCommonName);
		certificateLock.get();

		try {
			// check CHECKED cache locked
			revocationCheck = (RevocationCheckEntry) CHECKED_CACHE.get(certSignature);
			if (revocationCheck != null) {
				return RevokeCheckStatus.SUCCESSFUL;
			}

			// check REVOKED cache locked
			revokedOn = (String) REVOKED_CACHE.get(certSignature);
			if (revokedOn != null) {
				throw new HttpException("Server certificate cached revoked " + revokedOn);
			}

			// recheck deferral under the lock
			if (fTrackCommunicationErrors && endpointCheckingIsDeferred(ocspUrl)) {
				return RevokeCheckStatus.SUCCESSFUL; // going to support
			}

			OCSPReq ocspReq = getOCSPRequest(cert, issuerCert);
			byte[] requestBytes = ocspReq.getEncoded();

			// sendOCSPRequest also returns a response with a non-2xx status, and its body is still
			// parsed as an OCSP response.
			HTTPResponse response = sendOCSPRequest(ocspUrl, requestBytes);
			long maxAge = getMaxAgeFromHeaders(response);
			OCSPResp ocspResp = new OCSPResp(response.getBodyAsStream());
			// handleResponse throws HttpException for a revoked certificate, which passes out of
			// this method after the lock is released, and OCSPException for an unverified reply,
			// which is caught below.
			Date nextUpdate = handleResponse(ocspResp, certSignature, ocspReq, issuerCert);

			// A SUCCESSFUL response whose certificate status is unknown still gets a checked
			// entry, with a null nextUpdate, so it expires by max-age or by the property minutes.
			ocspResponseStatusCode = ocspResp.toASN1Structure().getResponseStatus().getValue().intValue();
			if (ocspResponseStatusCode == OCSPResponseStatus.SUCCESSFUL) {
				CHECKED_CACHE.put(certSignature, new RevocationCheckEntry(cert, maxAge, nextUpdate));
			}
		} catch (OCSPException oe) {
			// An unverified reply leaves the code at -1 and caches nothing, so the next call sends
			// a new request.
			Log.warn(oe.getMessage()); // status unknown and not cached, supporting fail open policy
		} finally {
			certificateLock.release();
		}

		return RevokeCheckStatus.fromIntStatus(ocspResponseStatusCode);
	}

	/*
	 * Returns true if checking is deferred for the endpoint, counting the
	 * deferral.
	 */
	private boolean endpointCheckingIsDeferred(String ocspUrl) {

		// Only an entry currently in deferral defers; an entry that is still counting timeouts
		// lets the request go ahead.
		CommunicationErrorEntry commErrEntry = (CommunicationErrorEntry) TIMEOUT_CACHE.get(ocspUrl);
		if (commErrEntry != null && commErrEntry.isDeferringChecks()) {
			commErrEntry.incrementDeferralCount();
			Log.warn("OCSPCheck timeout deferral: " + commErrEntry.toString());
			return true;
		}

		return false;
	}

	/**
	 * Reads max-age seconds from the Cache-Control header, e.g. max-age=3600, public gives 3600; a
	 * missing response, method or header gives 0, which RevocationCheckEntry treats as no max-age.
	 */
	private long getMaxAgeFromHeaders(HTTPResponse response) {
		long maxAge = 0;
		if (response == null) {
			return maxAge;
		}

		org.apache.commons.httpclient.HttpMethod httpMethod = response.getHttpMethod();
		if (httpMethod == null) {
			return maxAge;
		}

		Header cacheControlHeader = httpMethod.getResponseHeader("Cache-Control");
		if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
			Log.debug("OCSPCheck response header: " + String.valueOf(httpMethod.getResponseHeader("Content-Type")).trim());
			Log.debug("OCSPCheck response header: " + String.valueOf(cacheControlHeader).trim());
		}

		if (cacheControlHeader == null) {
			return maxAge;
		}

		// Only the first max-age element is used; an unparsable value leaves 0 and still stops the
		// loop.
		for (HeaderElement he : cacheControlHeader.getElements()) {
			if ("max-age".equals(he.getName().toLowerCase())) {
				try {
					maxAge = Long.parseLong(he.getValue());
				} catch (IllegalArgumentException e) {
					// number format exception, invalid max-age
				}
				break;
			}
		}

		return maxAge;
	}

	private OCSPReq getOCSPRequest(X509Certificate cert, X509Certificate issuerCert) throws HttpException {
		try {
			// The ID names the certificate by SHA-1 hashes of the issuer's name and public key
			// plus the certificate's serial number, the CertID form OCSP defines.
			DigestCalculatorProvider calcProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BCFIPS").build();
			CertificateID certID = new CertificateID(calcProvider.get(CertificateID.HASH_SHA1),
					new X509CertificateHolder(issuerCert.getEncoded()), cert.getSerialNumber());

			/*
			 * create the revocation request then add the nonce extension
			 */
			OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
			reqBuilder.addRequest(certID);

			// A fresh 20-byte random nonce per request lets handleResponse reject a reply that
			// echoes a different nonce.
			byte[] nonce = new byte[20];
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(nonce);

			// The nonce octet string is DER-encoded and wrapped in a second octet string that
			// becomes the extension's value; handleResponse compares this whole extension value
			// with the reply's.
			DEROctetString encodedNonce = new DEROctetString(new DEROctetString(nonce).getEncoded());
			Extension certExt = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, encodedNonce);
			Extensions certExts = new Extensions(certExt);

			reqBuilder.setRequestExtensions(certExts);
			return reqBuilder.build();
		} catch (Exception ce) {
			throw new HttpException(ce.getMessage(), ce);
		}
	}

	/**
	 * Returns the first OCSP URI in the AuthorityInfoAccess extension, or null when the extension
	 * is absent or holds no OCSP entry with a URI.
	 */
	String getOCSPResponderURL(X509Certificate cert) throws IOException {

		byte[] aiaExt = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (aiaExt == null) {
			return null;
		}

		// parse the AuthorityInfoAccess extension into its sequence of access
		// descriptions
		ASN1Sequence aiaExtSeq = (ASN1Sequence) JcaX509ExtensionUtils.parseExtensionValue(aiaExt);

		Enumeration<?> aiaSequences = aiaExtSeq.getObjects();
		while (aiaSequences.hasMoreElements()) {
			ASN1Sequence aiaSequenceObj = null;
			aiaSequenceObj = (ASN1Sequence) aiaSequences.nextElement();
			// Each access description pairs an access method OID with a location, so entries with
			// fewer than two elements are skipped.
			if (aiaSequenceObj.size() < 2) {
				continue;
			}

			ASN1ObjectIdentifier aiaSequenceObjID = (ASN1ObjectIdentifier) aiaSequenceObj.getObjectAt(0);
			if (!aiaSequenceObjID.equals(X509ObjectIdentifiers.id_ad_ocsp)) {
				continue;
			}

			ASN1TaggedObject aiaSequenceObjValue = (ASN1TaggedObject) aiaSequenceObj.getObjectAt(1);
			// Tag 6 is the uniformResourceIdentifier choice of an X.509 GeneralName; other
			// location forms are skipped.
			if (aiaSequenceObjValue.getTagNo() != 6) {
				continue;
			}

			// the first OCSP URI found is used
			DEROctetString aiaURI = (DEROctetString) aiaSequenceObjValue.getObject();
			if (aiaURI != null) {
				return new String(aiaURI.getOctets());
			}
		}

		return null;
	}

	/*
	 * checks response and returns nextUpdate for caching if GOOD, if
	 * REVOKED, throw exception; throws OCSPException if the response is not
	 * signed by the issuer or its OCSP responder, or does not answer the request
	 */
	private Date handleResponse(final OCSPResp ocspResp, final CertificateSignatureWrapper certSignature, final OCSPReq ocspReq,
			final X509Certificate issuerCert) throws HttpException, OCSPException {

		// A non-SUCCESSFUL response status returns null here, and checkIfRevoked then caches
		// nothing because it tests the same status.
		if (ocspResp.getStatus() != OCSPResponseStatus.SUCCESSFUL) {
			Log.warn("OCSP certificate revocation check was not processed " + ocspResp.getStatus());
			return null; // OCSP Response not processed, supporting fail open policy
		}

		BasicOCSPResp ocspRespWrapper;
		try { // Get knowledge of the state of the cert from "what should be known to OCSP"
			ocspRespWrapper = (BasicOCSPResp) ocspResp.getResponseObject();
			if (ocspRespWrapper == null) {
				Log.warn("OCSP certificate revocation check response is empty");
				return null; // OCSP Response has no revocation object, supporting fail open policy
			}
		} catch (OCSPException oe) {
			Log.warn("OCSP certificate revocation check response is invalid", oe);
			return null; // OCSP Response is invalid, supporting fail open policy
		}

		SingleResp[] ocspResponses = ocspRespWrapper.getResponses();
		if (ocspResponses == null || ocspResponses.length == 0) {
			Log.warn("OCSP revocation check reponse contains no elements."); // weird, but intended policy is to support
			return null;
		}

		// the status counts only for the requested certificate ID, and with the request's nonce if the response carries one
		Extension nonce = ocspRespWrapper.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Only the first single response is examined, and it must carry the first request's
		// certificate ID. A reply without a nonce passes that part of the test, while a reply with
		// one must match the request's nonce exactly.
		if (!isSignedByIssuerOrResponder(ocspRespWrapper, issuerCert) || !ocspResponses[0].getCertID().equals(ocspReq.getRequestList()[0].getCertID())
				|| (nonce != null && !nonce.getExtnValue().equals(ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue()))) {
			throw new OCSPException("OCSP certificate revocation check response is not verified");
		}

		Object ocspRespStatus = ocspResponses[0].getCertStatus();
		if (ocspRespStatus == CertificateStatus.GOOD) {
			Date nextUpdate = ocspResponses[0].getNextUpdate();

			if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
				Log.debug("OCSP certificate revocation status GOOD, Next Update " + nextUpdate);
			}

			return nextUpdate; // support
		} else if (ocspRespStatus instanceof RevokedStatus) {
			Date revokedOn = ((RevokedStatus) ocspRespStatus).getRevocationTime();
			// Revoked certificates are cached before throwing, so later calls fail from
			// REVOKED_CACHE without contacting the responder.
			REVOKED_CACHE.put(certSignature, revokedOn == null ? "Date not provided" : revokedOn.toString());
			throw new HttpException("Server certificate revoked " + revokedOn); // revoked
		} else {
			if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
				Log.debug("OCSP certificate revocation status unknown" + (ocspRespStatus instanceof UnknownStatus ? "" : " type"));
			}
			return null; // OCSP Response unknown status, supporting fail open policy
		}
	}

	/*
	 * true if the response is signed by the issuer, or by a responder certificate
	 * in the response that the issuer signed, valid now, for OCSP signing
	 */
	private static boolean isSignedByIssuerOrResponder(final BasicOCSPResp basicResp, final X509Certificate issuerCert) {
		// The response is accepted in one of two ways: first through a delegated responder
		// certificate included in it, then through the issuer's own key.
		JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder().setProvider("BCFIPS");
		for (X509CertificateHolder responderCert : basicResp.getCerts()) {
			try {
				ExtendedKeyUsage keyUsage = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
				// A delegated responder must carry the OCSP signing extended key usage, be valid
				// at this moment, be signed by the issuer and have signed the response; the first
				// certificate meeting all four returns true.
				if (keyUsage != null && keyUsage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && responderCert.isValidOn(new Date())
						&& responderCert.isSignatureValid(verifierBuilder.build(issuerCert)) && basicResp.isSignatureValid(verifierBuilder.build(responderCert))) {
					return true;
				}
			} catch (Exception e) {
				// not a responder certificate of the issuer that signed this response
			}
		}
		// Falls back to the issuer's key when no included certificate qualifies; any verification
		// error counts as not signed.
		try {
			return basicResp.isSignatureValid(verifierBuilder.build(issuerCert));
		} catch (Exception e) {
			return false; // not signed with the issuer's key either
		}
	}

	/**
	 * Posts the encoded request and returns the wrapped response for any HTTP status, logging
	 * non-2xx statuses as warnings.
	 */
	private HTTPResponse sendOCSPRequest(String ocspUrl, final byte[] requestBytes) throws HttpException, IOException {

		HTTPResponse response = null;
		HTTPRequest request = new HTTPRequest(ocspUrl);

		if (INCREMENT_OUTBOUND_COUNT.isFalse()) {
			request.disableOutboundWatcher();
		}

		PostMethod postMethod = new PostMethod(request.getURLWithParams());
		postMethod.setRequestHeader("Content-Length", String.valueOf(requestBytes.length));
		postMethod.setRequestEntity(new ByteArrayRequestEntity(requestBytes, OCSP_CONTENT_TYPE));
		// Registers the no-retry handler on this method's parameters, so a failed post is not
		// repeated.
		postMethod.getParams().setParameter("http.method.retry-handler", OCSP_RETRY_HANDLER);

		request.setContentType(OCSP_CONTENT_TYPE);

		boolean connectionTimedOut = false;
		try {
			request.setHeaders(postMethod);

			int httpStatusCode = request.executeMethod(postMethod);
			response = new HTTPResponse(postMethod);

			if (httpStatusCode >= 200 && httpStatusCode < 300) {
				if (OCSP_DEBUG_REVOKE_CHECK.isTrue()) {
					Log.debug(String.format(OCSP_HTTP_DEBUG_MSG, httpStatusCode, ""));
				}
			} else { // http response from server not something we can process, will support
				Log.warn(String.format(OCSP_HTTP_DEBUG_MSG, httpStatusCode, response.getErrorMessage()));
			}

		} catch (ConnectTimeoutException ste) {
			// Only a connect timeout feeds the timeout monitor, and the flag keeps finally from
			// removing the entry just recorded.
			updateCommunicationErrorMonitor(ocspUrl);
			connectionTimedOut = true;
			throw ste;
		} catch (ConnectException ce) {
			// A refused connection is logged and rethrown unchanged; it does not count as a
			// timeout and, through finally, clears any timeout entry for the URL.
			logOCSPCheckError(ocspUrl, ce);
			throw ce;
		} catch (Exception e) {
			logOCSPCheckError(ocspUrl, e);
			// Other exceptions are recorded on the request and rethrown as HttpException, with the
			// original as cause.
			request.setError(e);
			throw new HttpException(e.getMessage(), e);
		} catch (Error er) {
			logOCSPCheckError(ocspUrl, er);
			request.setError(er);
			throw er;
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection();
			}

			// errors not related to connection timeout clear the error entry
			if (!connectionTimedOut) {
				// Because success, non-2xx statuses and other failures all remove the entry, the
				// error count measures consecutive timeouts only.
				removeCommunicationErrorMonitor(ocspUrl);
			}
		}

		return response;
	}

	private void logOCSPCheckError(String ocspURL, Throwable throwable) {
		Log.warn(String.format(OCSP_ERROR_MSG, ocspURL, throwable.toString()));
	}

	/**
	 * Records timeout for ocspURL; only logs the timeout if
	 * fTrackCommunicationErrors is false.
	 */
	private void updateCommunicationErrorMonitor(String ocspURL) {

		if (!fTrackCommunicationErrors) {
			Log.warn(String.format(OCSP_TIMEOUT_MSG, ocspURL));
			return;
		}

		// The class lock makes the get-then-put atomic among timeouts, so two simultaneous first
		// timeouts give one entry with count 2 instead of one entry replacing the other.
		synchronized (OCSPCheck.class) {
			// new entry corresponds to first occurrence of error/timeout; otherwise
			// incrementErrorCount
			CommunicationErrorEntry commErrorEntry = (CommunicationErrorEntry) TIMEOUT_CACHE.get(ocspURL);
			if (commErrorEntry == null) {
				commErrorEntry = new CommunicationErrorEntry(ocspURL);
				TIMEOUT_CACHE.put(ocspURL, commErrorEntry);
			} else {
				// With the threshold at 5, the first timeout creates the entry with count 1, and
				// the sixth consecutive one raises it to 6, which exceeds 5 and starts the
				// deferral.
				commErrorEntry.incrementErrorCount();
			}
		}
	}

	/**
	 * Removes ocspUrl entry unless the request timed out. Does nothing if
	 * fTrackCommunicationErrors is false.
	 */
	private void removeCommunicationErrorMonitor(String ocspURL) {
		if (!fTrackCommunicationErrors) {
			return;
		}

		// does nothing if not found
		TIMEOUT_CACHE.remove(ocspURL);
	}

	/*
	 * Cache entry recording a successful revocation check of a certificate
	 * signature and when it must be rechecked.
	 */
	private static class RevocationCheckEntry implements IExpiringCacheEntry {
		CertificateSignatureWrapper fCertificateSignature;
		RecheckTimeType fRecheckType;
		long fCheckedAtMillis;
		long fExpiresAtMillis;

		/**
		 * Expiry comes from max-age seconds when positive, otherwise from nextUpdate, otherwise
		 * from the property minutes at each isExpired call; e.g. max-age 3600 checked at time T
		 * expires at T plus 3,600,000 ms.
		 */
		RevocationCheckEntry(Certificate certificate, long maxAge, Date nextUpdate) {
			fCertificateSignature = new CertificateSignatureWrapper(certificate);
			fCheckedAtMillis = System.currentTimeMillis();

			// max-age takes precedence over nextUpdate
			if (maxAge > 0) {
				fExpiresAtMillis = fCheckedAtMillis + (maxAge * 1000);
				fRecheckType = RecheckTimeType.MAX_AGE;
			} else if (nextUpdate != null) {
				fExpiresAtMillis = nextUpdate.getTime();
				fRecheckType = RecheckTimeType.NEXT_UPDATE;
			} else {
				// fExpiresAtMillis stays 0 here, because isExpired computes this entry's expiry
				// from the property instead.
				fRecheckType = RecheckTimeType.PROPERTY;
			}
		}

		public CertificateSignatureWrapper getCertificateSignature() {
			return fCertificateSignature;
		}

		@Override
		public boolean isExpired() {
			long expirationMillis = 0;
			if (fRecheckType == RecheckTimeType.PROPERTY) {
				// With the property at 60 minutes, an entry checked at T expires once the clock
				// passes T plus 3,600,000 ms.
				expirationMillis = fCheckedAtMillis + (ONE_MINUTE_MILLIS * fExpirationOffsetInMinutes.getInt());
			} else {
				expirationMillis = fExpiresAtMillis;
			}
			return expirationMillis < System.currentTimeMillis();
		}
	}

	/* tracks communication errors for certain period of time */
	private static class CommunicationErrorEntry implements IExpiringCacheEntry {
		boolean fInFrequencyReduction;
		long fEntryExpiresMillis;
		String fOcspUrl;
		AtomicInteger fErrorCount;
		AtomicInteger fDeferralCount;

		static final String ENTRY_STATE_MESSAGE = "url: %s timeouts: %d, deferrals: %d, expiration: %s";
		static final String SEQUENTIAL_TIMEOUT_MSG = "OCSPCheck sequential connection timeout %d for %s";
		static final String DEFERRAL_PERIOD_STARTED_MSG = "OCSPCheck timeout deferral period started for: %s, expires: %s";

		/**
		 * A new entry stands for the first timeout, so it starts at count 1 and expires after the
		 * counting period unless further timeouts start a deferral.
		 */
		CommunicationErrorEntry(String ocspUrl) {
			fOcspUrl = ocspUrl;
			fEntryExpiresMillis = System.currentTimeMillis() + (ONE_MINUTE_MILLIS * fTimeoutCountingPeriodInMinutes.getInt());
			fErrorCount = new AtomicInteger(1);
			fDeferralCount = new AtomicInteger(0);

			Log.warn(String.format(OCSP_TIMEOUT_MSG, fOcspUrl));
		}

		public String getExpirationDateTime() {
			return Instant.ofEpochMilli(fEntryExpiresMillis).toString();
		}

		public boolean isDeferringChecks() {
			return fInFrequencyReduction;
		}

		public int incrementDeferralCount() {
			return fDeferralCount.incrementAndGet();
		}

		public int incrementErrorCount() {

			int count = fErrorCount.incrementAndGet();
			Log.warn(String.format(SEQUENTIAL_TIMEOUT_MSG, count, fOcspUrl));

			// Deferral starts at most once until isExpired ends it, and it restarts the expiry
			// clock with the deferral period.
			if (!fInFrequencyReduction && count > fTimeoutCountThreshold.getInt()) {
				fInFrequencyReduction = true;
				fEntryExpiresMillis = System.currentTimeMillis() + (ONE_MINUTE_MILLIS * fTimeoutDeferralPeriodInMinutes.getInt());
				Log.warn(String.format(DEFERRAL_PERIOD_STARTED_MSG, fOcspUrl, getExpirationDateTime()));
			}

			return count;
		}

		/* the first isExpired passes false, performing 1 test check */
		@Override
		public boolean isExpired() {

			boolean expired = System.currentTimeMillis() > fEntryExpiresMillis;
			// When a deferral runs out, the entry does not expire: it leaves deferral for one more
			// deferral period with the count set to the threshold, so the next request is sent.
			// With threshold 5, one more timeout makes the count 6 and deferral resumes at once,
			// while a successful request removes the entry.
			if (fInFrequencyReduction && expired) {
				// setup for 1 check
				Log.warn("OCSPCheck error entry expired - setting for 1 recheck");
				fEntryExpiresMillis = System.currentTimeMillis() + (ONE_MINUTE_MILLIS * fTimeoutDeferralPeriodInMinutes.getInt());
				fErrorCount.set(fTimeoutCountThreshold.getInt());
				fInFrequencyReduction = false;
				return false;
			}

			return expired;
		}

		@Override
		public String toString() {
			return String.format(ENTRY_STATE_MESSAGE, fOcspUrl, fErrorCount.get(), fDeferralCount.get(),
					getExpirationDateTime());
		}
	}
}
