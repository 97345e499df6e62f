/*
 * Tests the key management library end to end with material made at run time: random AES and HMAC
 * keys, one RSA pair, certificates built by cert(), and loopback HTTP servers that act as OCSP
 * responder, CRL source and REST peer. provider() must run first, because it registers the FIPS
 * provider when it is absent and fills RSA, which k3, k5, k6, k7 and k8 use. Module, Record and
 * Tracker are in-memory implementations of the library's interfaces, and their remaining methods
 * throw UnsupportedOperationException. The k8 exporter test changes two global properties and puts
 * them back in a finally block.
 */
package com.glide.kmf;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.kmf.commons.KMFKeyMetadata;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.util.bytes.KMFBufferBuilder;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.commons.util.transform.KMFTransformerInputStream;
import com.glide.kmf.decryption.decrypter.KMFDecrypterFactory;
import com.glide.kmf.decryption.util.KMFDecryptionUtil;
import com.glide.kmf.encryption.encrypter.IKMFEncrypter;
import com.glide.kmf.encryption.encrypter.KMFEncrypterFactory;
import com.glide.kmf.hash.KMFHMacFactory;
import com.glide.kmf.commons.signature.KMFSignatureOperation;
import com.glide.kmf.commons.signature.KMFSignatureVerificationOperation;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.KMFKeyAlgorithm;
import com.glide.kmf.commons.KMFKeySpecData;
import com.glide.kmf.commons.PolicyResult;
import com.glide.kmf.commons.exceptions.CryptoModuleException;
import com.glide.kmf.commons.exceptions.KMFMessageReadErrorException;
import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.AutoKeyExchangeRequestDTO;
import com.glide.kmf.commons.keyexchange.IKeyResourceReadable;
import com.glide.kmf.commons.keyexchange.IResourceExchangeApprover;
import com.glide.kmf.commons.keyexchange.IResourceExchangeRequest;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable.Field;
import com.glide.kmf.commons.keyexchange.KMFKeyExchangeStatus;
import com.glide.kmf.commons.keyexchange.KMFModuleKeyExporter;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeFrequencyType;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangePolicyApprovalType;
import com.glide.kmf.commons.keyexchange.KMFResourceExchangeRestUtil;
import com.glide.kmf.commons.keyexchange.ResourceExchangePolicyDTO;
import com.glide.kmf.messages.KMFMessage;
import com.glide.kmf.messages.KMFMessageFactory;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangePayloadBuilder;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeRequest;
import com.glide.kmf.messages.payload.keyexchange.KMFKeyExchangeResponse;
import com.glide.util.GlideProperties;
import com.glide.util.IGlideRecord;
import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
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

	/**
	 * A 2048-bit pair that serves as signing key, jar signer, certificate authority and requester
	 * module key in the different tests.
	 */
	static KeyPair RSA;

	@BeforeAll
	static void provider() throws Exception {
		// The provider is added only when no provider named BCFIPS is installed, so running again
		// in the same JVM does not add a second instance.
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
		// Validity runs from one minute before now to one hour after, so the certificate is
		// current when it is checked. Passing the same name and the subject's own private key
		// makes it self-signed, and the serial is the number the OCSP and CRL handlers in k6 look
		// up.
		X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(serial),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
				new X500Name("CN=" + subject), key.getPublic());
		for (Extension e : extensions)
			cb.addExtension(e);
		return new JcaX509CertificateConverter().getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static String encrypt(byte[] key, String keyId, String value) throws Exception {
		// Wraps the raw key bytes as a 256-bit AES-GCM key under keyId and encrypts with the
		// test's own tags.
		return encrypt(KMFEncrypterFactory.getSymmetricEncrypter(new KMFKeyWrapper(key, aes(keyId)), TAGS), value);
	}

	static String encrypt(IKMFEncrypter enc, String value) throws Exception {
		KMFBufferBuilder out = new KMFBufferBuilder();
		byte[] v = b(value);
		// Each stage writes its output straight into out, so the block is the concatenation of
		// what start, content and finish emit.
		enc.start(out::write);
		// fed in two chunks, as a stream would
		enc.content(v, 0, 4, out::write);
		// The value must be at least four bytes long, or this second length would be negative.
		enc.content(v, 4, v.length - 4, out::write);
		enc.finish(out::write);
		enc.destroy();
		// The block is read as UTF-8 text because k1 embeds it inside a plain string.
		return new String(out.buildArray(), StandardCharsets.UTF_8);
	}

	static KMFKeyMetadata aes(String keyId) {
		// The algorithm, mode, size and key id are what vary between uses; the other arguments are
		// the same for every AES key in these tests.
		return new KMFKeyMetadata("AES", "GCM", "", "", 256, keyId, 3, "aes");
	}

	@Test
	void k1EncryptedBlocksComeBackOutOfText() throws Exception {
		// Two independent keys mean that each block has to be decrypted with the key named by its
		// own id.
		byte[] k1 = new byte[32], k2 = new byte[32];
		new SecureRandom().nextBytes(k1);
		new SecureRandom().nextBytes(k2);
		String text = "user=" + encrypt(k1, "key1", "secret value") + " pass=" + encrypt(k2, "key2", "other secret") + ".";
		assertFalse(text.contains("secret"));
		// The lookup maps key1 to k1 and any other id to k2, and hands each lookup its own copy of
		// the bytes.
		String plain = KMFDecryptionUtil.decrypt(text, KMFDecrypterFactory.getSymmetricDecrypter(
				id -> Optional.of(new KMFKeyWrapper(("key1".equals(id) ? k1 : k2).clone(), aes(id))), TAGS));
		assertEquals("user=secret value pass=other secret.", plain);
		// a block under an unknown key is an error, not plain text
		assertNull(KMFDecryptionUtil.decrypt(text, KMFDecrypterFactory.getSymmetricDecrypter(id -> Optional.empty(), TAGS)));
		// an encrypter keeps its own tags when another is made with other tags
		IKMFEncrypter enc = KMFEncrypterFactory.getSymmetricEncrypter(new KMFKeyWrapper(k1.clone(), aes("key1")), TAGS);
		// The second encrypter is thrown away; only building it with the X tags matters, and the
		// block from enc must still carry the KMF tags.
		KMFEncrypterFactory.getSymmetricEncrypter(new KMFKeyWrapper(k2.clone(), aes("key2")),
				new KMFTagMap(b("<X>"), b("<X0>"), b("</X>"), b("~"), b("#"), b("K:"), b("B:")));
		String block = encrypt(enc, "secret value");
		assertTrue(block.startsWith("<KMF") && block.endsWith("</KMF>"), block);
		// the identifiers logged for content are digests, not its leading bytes
		assertFalse(new String(Base64.getDecoder().decode(KMFIdentifierUtil.generateId("secret value")), StandardCharsets.UTF_8).startsWith("secret"));
	}

	@Test
	void k2HmacOfAStream() throws Exception {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		byte[] data = new byte[20000];
		new SecureRandom().nextBytes(data);
		KMFKeyWrapper wrapper = new KMFKeyWrapper(key, new KMFKeyMetadata("HMAC", "", "", "SHA256", 256, "h", 3, "hmac"));
		// Reading the transformer stream yields the MAC of the input, not the input itself, so it
		// is compared with a plain JCE HMAC-SHA256 of the same bytes.
		byte[] mac = new KMFTransformerInputStream(new ByteArrayInputStream(data), KMFHMacFactory.getHmacGeneratingTransformer(wrapper))
				.readAllBytes();
		Mac jce = Mac.getInstance("HmacSHA256");
		jce.init(new SecretKeySpec(key, "HmacSHA256"));
		assertArrayEquals(jce.doFinal(data), mac);
	}

	@Test
	void k3SignAndVerifyWithRsaKeys() throws Exception {
		// The private key is passed in its PKCS#8 encoding and the public key in its X.509
		// encoding.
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
		// Flipping one bit of byte 100 must make both the array and the stream verification fail.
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
		// The unsigned jar has only a manifest and one entry, so it has nothing for verifyJar to
		// accept.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned), mf)) {
			out.putNextEntry(new JarEntry("a/A.txt"));
			out.write(b("content of A"));
		}
		// Self-signed with the shared RSA key, this certificate is the whole chain handed to
		// JarSigner.
		X509Certificate c = cert("signer", RSA, "signer", RSA.getPrivate(), 1);
		try (ZipFile z = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
			JarSigner.Builder jb = new JarSigner.Builder(RSA.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(List.of(c)));
			jb.build().sign(z, out);
		}
		try (ZipFile z = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
			// Copies every entry of the signed jar, signature files included, but replaces the
			// content of a/A.txt. The digest recorded for that entry then no longer matches.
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
		// The shared RSA pair acts as the certificate authority, and the leaf gets a fresh pair of
		// its own.
		KeyPair ca = RSA, leaf = g.generateKeyPair();
		X509Certificate caCert = cert("test ca", ca, "test ca", ca.getPrivate(), 1);
		ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
		// Serials 11 and 21 are revoked. 11 is checked over OCSP and 21 through the CRL, while 10
		// and 20 are good.
		Set<BigInteger> revoked = Set.of(BigInteger.valueOf(11), BigInteger.valueOf(21));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ocsp", ex -> {
			try {
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				// Only the first certificate in the OCSP request is answered.
				CertificateID id = req.getRequestList()[0].getCertID();
				BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=test ca")));
				rb.addResponse(id, revoked.contains(id.getSerialNumber()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
				// The request's nonce, if any, is copied into the response so that the client can
				// match the two.
				Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (nonce != null)
					rb.setResponseExtensions(new Extensions(nonce));
				// Signed with the CA key and named by the CA's name, so the response checks out
				// against caCert.
				answer(ex, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, rb.build(caSigner, null, new Date())).getEncoded());
			} catch (Exception e) {
				// Any failure is answered with status 500 and no body, since a length of -1 means
				// none.
				ex.sendResponseHeaders(500, -1);
			}
		});
		// Every CRL lists both revoked serials, whichever certificate is being checked.
		server.createContext("/ca.crl", ex -> {
			X509v2CRLBuilder cb = new X509v2CRLBuilder(new X500Name("CN=test ca"), new Date());
			for (BigInteger serial : revoked)
				cb.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
			answer(ex, cb.build(caSigner).getEncoded());
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The authority information access extension points the OCSP check at this server's
			// /ocsp path.
			Extension aia = new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")).getEncoded());
			// The distribution point extension points the CRL check at /ca.crl on the same server.
			Extension cdp = new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
							base + "/ca.crl"))), null, null) }).getEncoded());
			X509Certificate good = cert("leaf", leaf, "test ca", ca.getPrivate(), 10, aia);
			KMFCertificateValidation v = new KMFCertificateValidation();
			assertTrue(v.verifyCertChainSignatures(new X509Certificate[] { good, caCert }));
			// The second certificate is self-signed by the leaf key under another name, so it did
			// not sign good and the chain fails.
			assertFalse(v.verifyCertChainSignatures(new X509Certificate[] { good, cert("other", leaf, "other", leaf.getPrivate(), 2) }));
			assertTrue(v.verifyRevocationStatus(good, caCert));
			// Serial 11 is reported revoked by the OCSP handler.
			assertFalse(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 11, aia), caCert));
			// a certificate with only a CRL distribution point is checked against the CRL
			assertTrue(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 20, cdp), caCert));
			// Serial 21 is listed in the CRL, so the certificate that has only a distribution
			// point is refused.
			assertFalse(v.verifyRevocationStatus(cert("leaf", leaf, "test ca", ca.getPrivate(), 21, cdp), caCert));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/** A crypto module over one RSA key pair, as an instance would have. */
	static class Module implements IKMFInstanceCryptoModule {
		/**
		 * The private half signs and the public half verifies and wraps, so one Module acts as
		 * both ends of an exchange.
		 */
		final KeyPair fKeys;

		Module(KeyPair keys) {
			fKeys = keys;
		}

		public byte[] sign(byte[] data) throws CryptoOperationException {
			try {
				// Each call wraps the encoded private key under the rsa(2) metadata, and any
				// security failure is rethrown as CryptoOperationException.
				return new KMFSignatureOperation().sign(data, new KMFKeyWrapper(fKeys.getPrivate().getEncoded(), rsa(2)));
			} catch (GeneralSecurityException e) {
				throw new CryptoOperationException("sign", e);
			}
		}

		public boolean verifySignature(byte[] sig, byte[] data) throws CryptoOperationException, SignatureException {
			try {
				return new KMFSignatureVerificationOperation().verify(sig, data, new KMFKeyWrapper(fKeys.getPublic().getEncoded(), rsa(1)));
			} catch (InvalidKeyException e) {
				throw new CryptoOperationException("verify", e);
			}
		}

		/**
		 * RSA-OAEP with SHA-256 under the public key, so only the private key can unwrap the
		 * result, which is what k8 does with RSA.getPrivate().
		 */
		public byte[] wrapKey(Key key) throws CryptoOperationException {
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				c.init(Cipher.WRAP_MODE, fKeys.getPublic());
				return c.wrap(key);
			} catch (GeneralSecurityException e) {
				throw new CryptoOperationException("wrap", e);
			}
		}

		public Key unwrapKey(byte[] w, KMFKeyAlgorithm a, int bits) {
			throw new UnsupportedOperationException();
		}

		public SecretKey unwrapAESKey(byte[] w) {
			throw new UnsupportedOperationException();
		}

		public byte[] encryptMessage(byte[] m) {
			throw new UnsupportedOperationException();
		}

		public byte[] decryptMessage(byte[] m) {
			throw new UnsupportedOperationException();
		}
	}

	static KMFKeyMetadata rsa(int type) {
		// The key id is "rsa" followed by the type, so rsa(2) gives "rsa2".
		return new KMFKeyMetadata("RSA", "", "", "", 2048, "rsa" + type, type, "rsa");
	}

	static KMFKeyExchangeRequest keyRequest() {
		// A new request on each call, for module mod1 and spec spec1. These are the only module
		// and spec that the k8 key source and policy accept.
		return new KMFKeyExchangePayloadBuilder().setCryptoModuleSysId("mod1").setCryptoSpecSysId("spec1")
				.setKeySpecData(new KMFKeySpecData("alias", "aes", "alg", 256, 1, "local", "data"))
				.setExchangeFrequency(KMFResourceExchangeFrequencyType.AD_HOC).setTargetInstanceHost("requester.example").buildRequest();
	}

	@Test
	void k7SignedMessageReadBackAndRefusedWhenOff() throws Exception {
		Module module = new Module(RSA);
		KMFMessageFactory f = new KMFMessageFactory();
		// Passing the module signs the message from inst-a to inst-b, and nonce-7 goes into the
		// header.
		String msg = f.createMessage("inst-a", "inst-b", keyRequest(), "nonce-7", module);
		KMFMessage read = f.readSignedMessage(msg, "inst-a", "inst-b", module);
		// keyRequest() builds a new request, so this shows that equal requests encode to the same
		// payload.
		assertEquals(keyRequest().getEncoded(), read.getPayload());
		assertEquals("nonce-7", read.header().getCustomParam(KMFMessage.Header.Key_User_Nonce));
		// A recipient other than inst-b is refused even though the signature is valid.
		assertThrows(KMFMessageReadErrorException.class, () -> f.readSignedMessage(msg, "inst-a", "inst-x", module));
		KMFMessage old = f.createMessage("inst-a", "inst-b", keyRequest());
		// The issue time is moved 600 seconds back before signing, and the signed message is then
		// refused as too old.
		old.header().setCustomParam(KMFMessage.Header.Key_IssueTime, Instant.now().minusSeconds(600).toString());
		assertThrows(KMFMessageReadErrorException.class, () -> f.readSignedMessage(f.createSignedMessage(old, module), "inst-a", "inst-b", module));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		// A module over another key pair cannot verify the signature, so reading is refused.
		assertThrows(KMFMessageReadErrorException.class, () -> f.readSignedMessage(msg, "inst-a", "inst-b", new Module(g.generateKeyPair())));
	}

	/** A request record as the platform's table would hold it. */
	static class Record implements IResourceExchangeRequest {
		/**
		 * Every value is stored as a string. int and boolean are converted with String.valueOf,
		 * and getBoolean parses them back, so a missing field reads as false.
		 */
		final Map<Field, String> fFields = new EnumMap<>(Field.class);
		KMFKeySpecData fSpec;

		public IResourceExchangeRequest set(Field f, String v) {
			fFields.put(f, v);
			return this;
		}

		public IResourceExchangeRequest set(Field f, int v) {
			return set(f, String.valueOf(v));
		}

		public IResourceExchangeRequest set(Field f, boolean v) {
			return set(f, String.valueOf(v));
		}

		public String get(Field f) {
			return fFields.get(f);
		}

		public boolean getBoolean(Field f) {
			return Boolean.parseBoolean(get(f));
		}

		public IGlideRecord getGlideRecord() {
			return null;
		}

		/**
		 * The key spec is kept in this object rather than in any cache, and persistKeySpecData
		 * replaces it.
		 */
		public KMFKeySpecData buildKeySpecDataFromCache() {
			return fSpec;
		}

		public IResourceExchangeRequest persistKeySpecData(KMFKeySpecData spec) {
			fSpec = spec;
			return this;
		}

		/**
		 * A single record has no further rows to move to.
		 */
		public boolean next() {
			return false;
		}

		/**
		 * Reports success without writing anything, since the record already lives in memory.
		 */
		public boolean update() {
			return true;
		}
	}

	/** The request table, in memory. */
	static class Tracker implements IResourceExchangeTrackable {
		/**
		 * Maps each request id to the record that insert() stored.
		 */
		final Map<String, Record> fRecords = new HashMap<>();

		/**
		 * Builds a record with the given fields but does not store it; insert() assigns the id.
		 */
		public IResourceExchangeRequest createNewRequest(String sourceHost, String sourceId, String module, String spec, String nonce,
				String status, String frequency, String type, String approvalType, boolean active) {
			Record r = new Record();
			r.set(Field.SOURCE_INSTANCE_HOST, sourceHost).set(Field.SOURCE_INSTANCE_SYS_ID, sourceId).set(Field.CYRYPTO_MODULE_SYSID, module)
					.set(Field.CRYPTO_SPEC_SYSID, spec).set(Field.NONCE, nonce).set(Field.STATUS, status).set(Field.EXCHANGE_FREQUENCY, frequency)
					.set(Field.REQUEST_TYPE, type).set(Field.REQUEST_APPROVAL_PROCESS_TYPE, approvalType).set(Field.ACTIVE, active);
			return r;
		}

		public IResourceExchangeRequest createNewRequest(String sourceHost, String sourceId, String module, String spec, String nonce,
				String status, String frequency, String type, String approvalType, boolean active, String targetId) {
			return createNewRequest(sourceHost, sourceId, module, spec, nonce, status, frequency, type, approvalType, active)
					.set(Field.TARGET_INSTANCE_SYS_ID, targetId);
		}

		public IResourceExchangeRequest createNewRequest(IResourceExchangeRequest r, String targetId) {
			throw new UnsupportedOperationException();
		}

		public IResourceExchangeRequest createNewRequest(AutoKeyExchangeRequestDTO d) {
			throw new UnsupportedOperationException();
		}

		public IResourceExchangeRequest findExistingRequestByNonce(String nonce) {
			// Scans every record. The nonce must not be null, and if two records share a nonce,
			// which one comes back depends on HashMap order.
			return fRecords.values().stream().filter(r -> nonce.equals(r.get(Field.NONCE))).findFirst().orElse(null);
		}

		public IResourceExchangeRequest findExistingRequest(String m, String s, String i, KMFResourceExchangeFrequencyType f,
				KMFKeyExchangeStatus st) {
			throw new UnsupportedOperationException();
		}

		public IResourceExchangeRequest findExistingRequest(String id) {
			return fRecords.get(id);
		}

		public IResourceExchangeRequest findExistingActiveCloneTemplates() {
			throw new UnsupportedOperationException();
		}

		public String insert(IResourceExchangeRequest r) {
			// Ids are "req" followed by the new size, so the first insert gets req1 and the second
			// req2.
			String id = "req" + (fRecords.size() + 1);
			r.set(Field.REQUEST_ID, id);
			// Only Record instances can be inserted; any other implementation fails this cast.
			fRecords.put(id, (Record) r);
			return id;
		}

		public boolean update(IResourceExchangeRequest r) {
			// Record does not override equals, so update() succeeds only for the very object that
			// was inserted.
			return fRecords.containsValue(r);
		}

		public boolean updateToken(IResourceExchangeRequest r) {
			return true;
		}
	}

	@Test
	void k8ExporterRegistersAndAnswersWithWrappedKeys() throws Exception {
		// The previous values are saved first so the finally block can restore them.
		String[] names = { "instance_id", "glide.servlet.uri" }, before = { GlideProperties.get(names[0]), GlideProperties.get(names[1]) };
		GlideProperties.set(names[0], "exporter-id");
		GlideProperties.set(names[1], "https://exporter.example:8443/");
		try {
			exportKeys();
		} finally {
			// A property that had no previous value is removed rather than set to null, which
			// leaves the globals as they were for other tests.
			for (int i = 0; i < names.length; i++)
				if (before[i] == null)
					GlideProperties.removeProperty(names[i]);
				else
					GlideProperties.set(names[i], before[i]);
		}
	}

	void exportKeys() throws Exception {
		// The same RSA module signs the request and later receives the wrapped keys.
		Module requester = new Module(RSA);
		byte[] aesKey = new byte[32];
		new SecureRandom().nextBytes(aesKey);
		IKeyResourceReadable keys = new IKeyResourceReadable() {
			public List<KMFKeyWrapper> extractSecretKeys(String module, KMFKeySpecData spec, IKMFInstanceCryptoModule wrapper)
					throws CryptoOperationException, CryptoModuleException {
				// The AES key is wrapped with whichever module the exporter passes in; here that
				// is the requester given to requestKeyResponse.
				return List.of(new KMFKeyWrapper(wrapper.wrapKey(new SecretKeySpec(aesKey, "AES")), aes("k8")));
			}

			public int queryKeyCount(String module, KMFKeySpecData spec) {
				return 1;
			}

			public boolean queryCryptoSpecExist(String module, String spec) {
				// Only mod1 with spec1 exists, which matches the spec sent by keyRequest().
				return "mod1".equals(module) && "spec1".equals(spec);
			}
		};
		IResourceExchangeApprover policies = new IResourceExchangeApprover() {
			public String fetchAndUpdateMatchingPolicy(IResourceExchangeRequest r, PolicyResult result) {
				// Returns policy1 only when asked for a TRACK result on spec1, and null in every
				// other case.
				return result == PolicyResult.TRACK && "spec1".equals(r.get(Field.CRYPTO_SPEC_SYSID)) ? "policy1" : null;
			}

			public String createPolicy(IResourceExchangeRequest r, KMFResourceExchangePolicyApprovalType t, boolean reset) {
				throw new UnsupportedOperationException();
			}

			public String createPolicy(ResourceExchangePolicyDTO p, boolean reset) {
				throw new UnsupportedOperationException();
			}

			public void updateResourceExchangeRequest(IResourceExchangeRequest r, String policy) {
				throw new UnsupportedOperationException();
			}
		};
		Tracker tracker = new Tracker();
		KMFModuleKeyExporter exporter = new KMFModuleKeyExporter("admin", keys, tracker, policies);
		KMFMessageFactory f = new KMFMessageFactory();
		// The message is created and verified first, and registerRequest receives the verified
		// message.
		KMFMessage msg = f.readSignedMessage(f.createMessage("requester-id", "exporter-id", keyRequest(), "nonce-8", requester),
				"requester-id", "exporter-id", requester);
		String id = exporter.registerRequest(msg, "requester-id");
		Record r = tracker.fRecords.get(id);
		assertEquals(KMFKeyExchangeStatus.APPROVED.getState(), r.get(Field.STATUS));
		assertEquals("policy1", r.get(Field.EVALUATED_POLICY));
		assertEquals("exporter-id", r.get(Field.SOURCE_INSTANCE_SYS_ID));
		// The source host is the host and port of glide.servlet.uri, without its scheme or
		// trailing slash.
		assertEquals("exporter.example:8443", r.get(Field.SOURCE_INSTANCE_HOST));
		assertEquals("requester-id", r.get(Field.TARGET_INSTANCE_SYS_ID));
		assertEquals("mod1", r.get(Field.CYRYPTO_MODULE_SYSID));
		assertEquals("nonce-8", r.get(Field.NONCE));

		// The response goes through Gson to JSON and back, so the test reads what a peer would
		// receive.
		KMFKeyExchangeResponse resp = KMFKeyExchangeResponse.parse(new Gson().toJson(exporter.requestKeyResponse(id, requester)));
		assertEquals(KMFKeyExchangeStatus.APPROVED, resp.getApprovalStatus());
		assertEquals("mod1", resp.getCryptoModuleSysId());
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		c.init(Cipher.UNWRAP_MODE, RSA.getPrivate());
		// Unwrapping with the RSA private key must give back the exact AES key bytes that the key
		// source wrapped.
		assertArrayEquals(aesKey, c.unwrap(resp.getKeys().get(0).getWrappedKeyMaterial(), "AES", Cipher.SECRET_KEY).getEncoded());
		assertEquals("k8", resp.getKeys().get(0).getKeyMetaData().getKeyId());
		// The count of keys sent is written into the stored request after the answer.
		assertEquals("1", r.get(Field.SENT_KEY_COUNT));
		// the same message again is a replay; refusing it leaves the answered request as it was
		assertThrows(KMFResourceExchangeException.class, () -> exporter.registerRequest(msg, "requester-id"));
		// The refused replay adds no second record.
		assertEquals(1, tracker.fRecords.size());
		assertEquals(KMFKeyExchangeStatus.APPROVED.getState(), r.get(Field.STATUS));
	}

	@Test
	void k8RestClientTalksToLoopbackPeer() throws Exception {
		List<String> seen = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/sn_kmf/keyexchange/request", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Records the method, the query string, the instance-id header and the body of each
			// call, in order.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("instance-id") + " " + body);
			// success is true only when the body starts with '{', so the JSON body succeeds and
			// "not json" fails.
			answer(ex, b("{\"result\":{\"success\":" + body.startsWith("{") + "}}"));
		});
		server.start();
		try {
			String host = "127.0.0.1:" + server.getAddress().getPort();
			// The "http" scheme lets the client talk to the plain loopback server.
			KMFResourceExchangeRestUtil rest = new KMFResourceExchangeRestUtil("http");
			assertTrue(rest.sendNewRequest("spec1", host, "exporter-id", "requester-id", "{\"a\":1}").getSuccess());
			// The host and exporter arguments come in the other order here, yet, as the expected
			// lines show, the instance-id header carries exporter-id in both calls.
			assertFalse(rest.sendUpdate("spec1", "exporter-id", host, "requester-id", "not json").getSuccess());
			assertEquals(List.of("POST keySpecId=spec1&requesterInstanceId=requester-id exporter-id {\"a\":1}",
					"PUT keySpecId=spec1&requesterInstanceId=requester-id exporter-id not json"), seen);
		} finally {
			server.stop(0);
		}
	}

	static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
		// Sends status 200 with the exact body length, writes the body and closes the exchange.
		// Both loopback servers in this class answer through it.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
