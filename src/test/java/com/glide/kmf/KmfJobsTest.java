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
}
