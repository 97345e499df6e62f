/*
 * Signs and verifies code and metadata with generated RSA keys, certificates and the BouncyCastle
 * FIPS provider. Metadata holds content bytes and a settable signature. signer wraps a private key
 * as an ICodeSigningSigner, and run builds a KMFMetadataCodeSigningService from whichever signer,
 * verifier and previously signed metadata it is given, then executes it. The test signs and
 * verifies, detects changed content, and re-signs under a second key only when the earlier
 * signature checks out.
 */
package com.glide.codesigning;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.codesigning.exception.KMFCodeSigningException;
import com.glide.codesigning.exception.KMFCodeSigningSignatureVerificationException;
import com.glide.codesigning.interfaces.ICodeSigningMetadata;
import com.glide.codesigning.interfaces.ICodeSigningSigner;
import com.glide.codesigning.interfaces.ICodeSigningVerifier;
import com.glide.kmf.KmfJobsTest;
import com.glide.kmf.commons.core.KMFCoreSignatureOperation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.Test;

/**
 * Job K4: code signatures checked with a certificate, and the metadata signing service.
 */
public class CodeSigningJobsTest {

	/** Signed content held in memory, as a record's fields would be. */
	static class Metadata implements ICodeSigningMetadata {
		/**
		 * The content is stored as UTF-8 bytes, and the signature stays null until withSignature
		 * sets one.
		 */
		final byte[] fContent;
		byte[] fSignature;

		Metadata(String content) {
			fContent = content.getBytes(StandardCharsets.UTF_8);
		}

		public InputStream getContent() {
			// Each call returns a fresh stream over the same bytes, so the content can be read
			// once for signing and again for verifying.
			return new ByteArrayInputStream(fContent);
		}

		public byte[] getSignature() {
			return fSignature;
		}

		public void withSignature(byte[] signature) {
			fSignature = signature;
		}
	}

	static ICodeSigningSigner signer(KeyPair key) {
		// Every signature uses SHA-256 with RSA MGF1, the algorithm both verifiers in the test are
		// built with. Any exception is wrapped in KMFCodeSigningException.
		return data -> {
			try {
				return new KMFCoreSignatureOperation().sign(data, KMFSignatureAlgorithm.SHA256_WITH_RSA_MGF1.getAlgorithm(), key.getPrivate());
			} catch (Exception e) {
				throw new KMFCodeSigningException("Signing failed", e);
			}
		};
	}

	static void run(KMFCodeSigningServiceType type, Metadata m, Metadata signed, ICodeSigningSigner s, ICodeSigningVerifier v)
			throws KMFCodeSigningException {
		KMFMetadataCodeSigningService.Builder b = new KMFMetadataCodeSigningService.Builder().forService(type).withContent(m);
		// Null arguments are left off the builder, so each service type is given only the parts
		// the call supplies.
		if (s != null)
			b.usingCodeSigningSigner(s);
		if (v != null)
			b.usingCodeSigningVerifier(v);
		if (signed != null)
			b.usingSignedMetadata(signed);
		b.build().execute();
	}

	@Test
	void k4CodeSignatureAndMetadataService() throws Exception {
		// The provider is added only when absent, so the test does not register it a second time
		// after another test has done so.
		if (Security.getProvider("BCFIPS") == null)
			Security.addProvider(new BouncyCastleFipsProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
		// Certificates for keys a and b come from KmfJobsTest's helper with serials 1 and 2 and
		// are used only to build verifiers.
		X509Certificate certA = KmfJobsTest.cert("signer a", a, "signer a", a.getPrivate(), 1);
		X509Certificate certB = KmfJobsTest.cert("signer b", b, "signer b", b.getPrivate(), 2);

		byte[] code = "gs.info('hello');".getBytes(StandardCharsets.UTF_8);
		// This signature uses SHA-1, and the certificate-only verifier accepts it from a stream.
		// After the first byte changes from g to G, the byte-array check throws instead of
		// returning false.
		byte[] sig = new KMFCoreSignatureOperation().sign(code, KMFSignatureAlgorithm.SHA1_WITH_RSA_MGF1.getAlgorithm(), a.getPrivate());
		assertTrue(new KMFCoreVerifier(certA).verify(sig, new ByteArrayInputStream(code)));
		code[0] = 'G';
		assertThrows(KMFCodeSigningSignatureVerificationException.class, () -> new KMFCoreVerifier(certA).verify(sig, code));

		ICodeSigningVerifier verifierA = new KMFCoreVerifier(certA, KMFSignatureAlgorithm.SHA256_WITH_RSA_MGF1);
		ICodeSigningVerifier verifierB = new KMFCoreVerifier(certB, KMFSignatureAlgorithm.SHA256_WITH_RSA_MGF1);
		Metadata m = new Metadata("name=job;script=run()");
		run(KMFCodeSigningServiceType.SIGN, m, null, signer(a), null);
		run(KMFCodeSigningServiceType.VERIFY, m, null, null, verifierA);
		Metadata changed = new Metadata("name=job;script=rm()");
		// m's signature is copied onto different content, and VERIFY rejects it because the
		// signature covered script=run().
		changed.withSignature(m.getSignature());
		assertThrows(KMFCodeSigningSignatureVerificationException.class,
				() -> run(KMFCodeSigningServiceType.VERIFY, changed, null, null, verifierA));

		// re-sign under key b, once the old signature verifies
		Metadata next = new Metadata("name=job;script=run()");
		// m's signature is checked with verifierA before next is signed with key b. Afterwards
		// verifierB accepts next and verifierA rejects it.
		run(KMFCodeSigningServiceType.VERIFY_AND_RESIGN, next, m, signer(b), verifierA);
		run(KMFCodeSigningServiceType.VERIFY, next, null, null, verifierB);
		assertThrows(KMFCodeSigningSignatureVerificationException.class, () -> run(KMFCodeSigningServiceType.VERIFY, next, null, null, verifierA));
		Metadata refused = new Metadata("name=job;script=rm()");
		// changed carries a signature that does not match its content, so the old signature fails
		// verification, re-signing is refused, and refused keeps a null signature.
		assertThrows(KMFCodeSigningSignatureVerificationException.class,
				() -> run(KMFCodeSigningServiceType.VERIFY_AND_RESIGN, refused, changed, signer(b), verifierA));
		assertNull(refused.getSignature());
	}
}
