/*
 * Generates an RSA key pair and a self-signed certificate, then signs and verifies text, all on
 * the Bouncy Castle FIPS provider. The provider is added only when it is not installed yet, so
 * repeated runs do not register it twice.
 */
package com.draritra.commons.security;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.Test;

/**
 * Job C13: RSA key pair, certificate, signatures on the BCFIPS provider.
 */
class SecurityJobsTest {

	@Test
	void c13KeyPairCertificateAndSignatures() throws Exception {
		if (Security.getProvider("BCFIPS") == null)
			Security.addProvider(new BouncyCastleFipsProvider());
		KeyPair kp = MIDKeyPair.generate();
		X509Certificate cert = MIDKeyPair.makeCertificate(kp, "CN=agent1");
		assertEquals(kp.getPublic(), cert.getPublicKey());
		assertEquals("CN=agent1", cert.getSubjectX500Principal().getName());
		cert.checkValidity();
		// Verifying with the pair's own public key confirms that the certificate is self-signed.
		cert.verify(kp.getPublic());

		String sig = DigitalSignature.sign(kp.getPrivate(), "payload \u00e9");
		// The public key also survives encoding and decoding; the signed text has a non-ASCII
		// character, and dropping its accent makes verification fail.
		assertTrue(DigitalSignature.verify(MIDKeyPair.decodePublicKey(MIDKeyPair.encodePublicKey(kp.getPublic())), "payload \u00e9", sig));
		assertFalse(DigitalSignature.verify(kp.getPublic(), "payload e", sig));
	}
}
