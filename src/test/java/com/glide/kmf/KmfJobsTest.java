package com.glide.kmf;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.kmf.commons.KMFKeyMetadata;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.transform.KMFTransformerInputStream;
import com.glide.kmf.decryption.decrypter.KMFDecrypterFactory;
import com.glide.kmf.decryption.util.KMFDecryptionUtil;
import com.glide.kmf.encryption.encrypter.IKMFEncrypter;
import com.glide.kmf.encryption.encrypter.KMFEncrypterFactory;
import com.glide.kmf.hash.KMFHMacFactory;
import com.glide.kmf.commons.signature.KMFSignatureOperation;
import com.glide.kmf.commons.signature.KMFSignatureVerificationOperation;

import com.glide.kmf.commons.certificate.KMFCertificateValidation;
import com.glide.kmf.commons.core.KMFCoreSignatureVerificationOperation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs K1-K8 of the key management library, with keys, certificates and peers made by the test.
 */
public class KmfJobsTest {

	/** The test's own tags (the default tag map is blank). */
	static final KMFTagMap TAGS = new KMFTagMap(b("<KMF>"), b("<KMF0>"), b("</KMF>"), b("~"), b("#"), b("K:"), b("B:"));

	static KeyPair RSA;

	@BeforeAll
	static void provider() throws Exception {
		if (Security.getProvider("BCFIPS") == null)
			Security.addProvider(new BouncyCastleFipsProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		RSA = g.generateKeyPair();
	}

	static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A certificate for subject's key, signed by the issuer key; extensions as given. */
	public static X509Certificate cert(String subject, KeyPair key, String issuer, PrivateKey issuerKey, long serial,
			Extension... extensions) throws Exception {
		X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
				new X500Name("CN=" + subject), key.getPublic());
		for (Extension e : extensions)
			cb.addExtension(e);
		return new JcaX509CertificateConverter().getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static String encrypt(byte[] key, String keyId, String value) throws Exception {
		IKMFEncrypter enc = KMFEncrypterFactory.getSymmetricEncrypter(new KMFKeyWrapper(key, aes(keyId)), TAGS);
		KMFBufferBuilder out = new KMFBufferBuilder();
		byte[] v = b(value);
		enc.start(out::write);
		// fed in two chunks, as a stream would
		enc.content(v, 0, 4, out::write);
		enc.content(v, 4, v.length - 4, out::write);
		enc.finish(out::write);
		enc.destroy();
		return new String(out.buildArray(), StandardCharsets.UTF_8);
	}

	static KMFKeyMetadata aes(String keyId) {
		return new KMFKeyMetadata("AES", "GCM", "", "", 256, keyId, 3, "aes");
	}

	@Test
	void k1EncryptedBlocksComeBackOutOfText() throws Exception {
		byte[] k1 = new byte[32], k2 = new byte[32];
		new SecureRandom().nextBytes(k1);
		new SecureRandom().nextBytes(k2);
		String text = "user=" + encrypt(k1, "key1", "secret value") + " pass=" + encrypt(k2, "key2", "other secret") + ".";
		assertFalse(text.contains("secret"));
		String plain = KMFDecryptionUtil.decrypt(text, KMFDecrypterFactory.getSymmetricDecrypter(
				id -> Optional.of(new KMFKeyWrapper(("key1".equals(id) ? k1 : k2).clone(), aes(id))), TAGS));
		assertEquals("user=secret value pass=other secret.", plain);
		// a block under an unknown key is an error, not plain text
		assertNull(KMFDecryptionUtil.decrypt(text, KMFDecrypterFactory.getSymmetricDecrypter(id -> Optional.empty(), TAGS)));
	}

	@Test
	void k2HmacOfAStream() throws Exception {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		byte[] data = new byte[20000];
		new SecureRandom().nextBytes(data);
		KMFKeyWrapper wrapper = new KMFKeyWrapper(key, new KMFKeyMetadata("HMAC", "", "", "SHA256", 256, "h", 3, "hmac"));
		byte[] mac = new KMFTransformerInputStream(new ByteArrayInputStream(data), KMFHMacFactory.getHmacGeneratingTransformer(wrapper))
				.readAllBytes();
		Mac jce = Mac.getInstance("HmacSHA256");
		jce.init(new SecretKeySpec(key, "HmacSHA256"));
		assertArrayEquals(jce.doFinal(data), mac);
	}

	@Test
	void k3SignAndVerifyWithRsaKeys() throws Exception {
		KMFKeyWrapper priv = new KMFKeyWrapper(RSA.getPrivate().getEncoded(), new KMFKeyMetadata("RSA", "", "", "", 2048, "p", 2, "rsa"));
		KMFKeyWrapper pub = new KMFKeyWrapper(RSA.getPublic().getEncoded(), new KMFKeyMetadata("RSA", "", "", "", 2048, "q", 1, "rsa"));
		byte[] data = new byte[20000];
		new SecureRandom().nextBytes(data);
		byte[] sig = new KMFSignatureOperation().sign(data, priv.copy());
		// the stream form reads the whole stream
		assertArrayEquals(sig, new KMFSignatureOperation().sign(new ByteArrayInputStream(data), priv));
		KMFSignatureVerificationOperation verifier = new KMFSignatureVerificationOperation();
		assertTrue(verifier.verify(sig, data, pub));
		assertTrue(verifier.verify(sig, new ByteArrayInputStream(data), pub));
		data[100] ^= 1;
		assertFalse(verifier.verify(sig, data, pub));
		assertFalse(verifier.verify(sig, new ByteArrayInputStream(data), pub));
	}

	@Test
	void k5SignedJarVerifiesAndTamperedDoesNot() throws Exception {
		Path dir = Files.createTempDirectory("kmfjar");
		File unsigned = dir.resolve("u.jar").toFile(), signed = dir.resolve("s.jar").toFile(), tampered = dir.resolve("t.jar").toFile();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned), mf)) {
			out.putNextEntry(new JarEntry("a/A.txt"));
			out.write(b("content of A"));
		}
		X509Certificate c = cert("signer", RSA, "signer", RSA.getPrivate(), 1);
		try (ZipFile z = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
			JarSigner.Builder jb = new JarSigner.Builder(RSA.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(List.of(c)));
			jb.build().sign(z, out);
		}
		try (ZipFile z = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
			for (ZipEntry e : Collections.list(z.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				byte[] data = z.getInputStream(e).readAllBytes();
				out.write(e.getName().equals("a/A.txt") ? b("content of B") : data);
			}
		}
		KMFCoreSignatureVerificationOperation op = new KMFCoreSignatureVerificationOperation();
		assertTrue(op.verifyJar(signed.getPath()));
		assertFalse(op.verifyJar(tampered.getPath()));
		assertFalse(op.verifyJar(unsigned.getPath()));
	}

	@Test
	void k6ChainAndRevocationFromLoopbackOcspAndCrl() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair ca = RSA, leaf = g.generateKeyPair();
		X509Certificate caCert = cert("test ca", ca, "test ca", ca.getPrivate(), 1);
		ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
		Set<BigInteger> revoked = Set.of(BigInteger.valueOf(11), BigInteger.valueOf(21));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ocsp", ex -> {
			try {
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				CertificateID id = req.getRequestList()[0].getCertID();
				BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=test ca")));
				rb.addResponse(id, revoked.contains(id.getSerialNumber()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
				Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (nonce != null)
					rb.setResponseExtensions(new Extensions(nonce));
				answer(ex, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, rb.build(caSigner, null, new Date())).getEncoded());
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
		});
		server.createContext("/ca.crl", ex -> {
			X509v2CRLBuilder cb = new X509v2CRLBuilder(new X500Name("CN=test ca"), new Date());
			for (BigInteger serial : revoked)
				cb.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
			answer(ex, cb.build(caSigner).getEncoded());
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Extension aia = new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")).getEncoded());
			Extension cdp = new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
							base + "/ca.crl"))), null, null) }).getEncoded());
			X509Certificate good = cert("leaf", leaf, "test ca", ca.getPrivate(), 10, aia);
			KMFCertificateValidation v = new KMFCertificateValidation();
			assertTrue(v.verifyCertChainSignatures(new X509Certificate[] { good, caCert }));
			assertFalse(v.verifyCertChainSignatures(new X509Certificate[] { good, cert("other", leaf, "other", leaf.getPrivate(), 2) }));
			assertTrue(v.verifyRevocationStatus(good, caCert));
			assertFalse(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 11, aia), caCert));
			// a certificate with only a CRL distribution point is checked against the CRL
			assertTrue(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 20, cdp), caCert));
			assertFalse(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 21, cdp), caCert));
		} finally {
			server.stop(0);
		}
	}

	static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
