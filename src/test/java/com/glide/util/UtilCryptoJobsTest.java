/*
 * Round-trips data through symmetric ciphers, RSA, checksums, gzip, zip and Base64 streams, and
 * asserts that each result decodes back to its input. The symmetric test installs a key store on
 * Encrypter before creating one, so that call comes first. The automation cases build key
 * providers with keys(), whose first key is current and whose later keys stay in the list. The
 * archive test works under the per-test directory fTmp, using a dangling symbolic link and a
 * hand-made entry whose name starts with "../".
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.glide.io.Base64DecodingInStr;
import com.glide.io.Base64EncodingOutStr;

/**
 * Jobs U4-U6: symmetric and RSA encryption, checksums, compression, zip and Base64 streams.
 */
public class UtilCryptoJobsTest {

	/**
	 * JUnit injects a new temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path fTmp;

	/**
	 * Builds an in-memory provider whose current key is always index 0, the first argument; addKey
	 * appends to the list, so it never changes which key is current.
	 */
	private static IAutomationEncryptionKeyProvider keys(String current, String... others) {
		List<AutomationEncryptionKey> all = new ArrayList<>();
		all.add(new AutomationEncryptionKey(current));
		for (String o : others)
			all.add(new AutomationEncryptionKey(o));
		return new IAutomationEncryptionKeyProvider() {
			public List<AutomationEncryptionKey> getKeys() { return all; }
			public AutomationEncryptionKey getCurrentKey() { return all.get(0); }
			public void addKey(String k) { all.add(new AutomationEncryptionKey(k)); }
		};
	}

	/**
	 * Returns the Base64 text of 24 copies of the byte value of c, so different characters give
	 * different keys of the same length.
	 */
	private static String key24(char c) {
		byte[] b = new byte[24];
		Arrays.fill(b, (byte) c);
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/** U4: 3DES with a key store the caller sets, automation encryption with rotated keys, AES. */
	@Test
	public void symmetric() throws Exception {
		// The key is set on the store before the store is installed, and the store is installed
		// before the Encrypter is created.
		AKeyStore store = new AKeyStore() { };
		store.setKey("0123456789abcdefghijklmn");
		Encrypter.setKeyStore(store);
		Encrypter enc = new Encrypter();
		String c = enc.encrypt("secret text");
		assertNotEquals("secret text", c);
		// The test expects a value from Encrypter to decrypt with LegacyEncrypter under the same
		// installed store.
		assertEquals("secret text", new LegacyEncrypter().decrypt(c));

		String oldKey = key24('a'), newKey = key24('c');
		// oldValue is made with only the old key; the rotated provider lists the new key first, so
		// decryption must still find the old key further down its list. New encryption uses the
		// new key, which a provider holding only newKey then confirms.
		String oldValue = new AutomationEncrypter(keys(oldKey)).encrypt("param");
		AutomationEncrypter rotated = new AutomationEncrypter(keys(newKey, oldKey));
		assertEquals("param", rotated.decrypt(oldValue));
		String newValue = rotated.encrypt("again");
		assertEquals("again", new AutomationEncrypter(keys(newKey)).decrypt(newValue));

		AESCodec aes = new AESCodec();
		aes.setKey("caller key");
		// The plaintext is itself Base64 text and is only compared as a string after the round
		// trip.
		String a = aes.encrypt("aGVsbG8gYWVz");
		assertEquals("aGVsbG8gYWVz", aes.decrypt(a));
	}

	/** U5: RSA-OAEP through the BCFIPS provider with encoded keys. */
	@Test
	public void rsa() throws Exception {
		// The provider is added only when it is absent, so the test also runs after another test
		// has registered it.
		if (Security.getProvider("BCFIPS") == null)
			Security.addProvider(new BouncyCastleFipsProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// The ciphers receive encoded key bytes rather than Key objects: X.509 for the public key
		// and PKCS#8 for the private key, as getEncoded gives for RSA.
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		byte[] c = new RSAEncrypter(kp.getPublic().getEncoded()).encryptBytes("rsa data".getBytes());
		assertEquals("rsa data", new String(new RSADecrypter(kp.getPrivate().getEncoded()).decryptBytes(c)));
	}

	/** U6: checksums, gzip, zip round trip with the path-escape refusal, Base64 streams. */
	@Test
	public void checksumsAndArchives() throws Exception {
		// Expected digests are 32 lowercase hex digits.
		assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", new Checksum("hello world").getMD5());
		assertEquals("fee40dc24d0ad6a90c608052aa4e9e66", new Checksum("gr\u00fc\u00dfe").getMD5()); // of all the UTF-8 bytes
		byte[] gz = CompressionUtil.compress("gzip me");
		assertEquals("gzip me", CompressionUtil.expandToString(gz));

		// The file sits in a subdirectory, so the zip must keep relative paths; it comes back as
		// sub/a.txt under out.
		File dir = Files.createDirectories(fTmp.resolve("in/sub")).toFile();
		Files.write(new File(dir, "a.txt").toPath(), "zip content".getBytes());
		File zip = fTmp.resolve("out.zip").toFile();
		// a file that cannot be read is left out, and the files listed after it are still zipped
		Files.createSymbolicLink(fTmp.resolve("in/missing"), fTmp.resolve("no-such-file"));
		ZipUtil zu = new ZipUtil();
		zu.zip(fTmp.resolve("in").toString(), zip);
		assertTrue(zu.isValidZip(zip));
		File out = fTmp.resolve("out").toFile();
		// unzip reports 1: only a.txt is extracted, since the dangling link was left out when
		// zipping.
		assertEquals(1, zu.unzip(zip, out));
		assertEquals("zip content", new String(Files.readAllBytes(new File(out, "sub/a.txt").toPath())));

		// The only entry name starts with "../", so if extracted into out it would land in fTmp
		// itself.
		File evil = fTmp.resolve("evil.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
			z.putNextEntry(new ZipEntry("../escaped.txt"));
			z.write(1);
		}
		try (InputStream in = Files.newInputStream(evil.toPath())) {
			// The stream form of unzip must throw IOException, and the next check shows that no
			// file was written outside out.
			assertThrows(IOException.class, () -> zu.unzip(out, in));
		}
		assertFalse(fTmp.resolve("escaped.txt").toFile().exists());

		// The 200 bytes run through every value from 0 to 199 and encode to 268 characters, more
		// than one 76-character MIME line, so the stream must wrap lines exactly as the JDK MIME
		// encoder does.
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		StringWriter sw = new StringWriter();
		try (Base64EncodingOutStr os = new Base64EncodingOutStr(sw, true)) {
			os.write(data, 0, data.length);
		}
		// trim allows for a trailing line break from the stream, which the MIME encoder does not
		// write.
		assertEquals(java.util.Base64.getMimeEncoder().encodeToString(data), sw.toString().trim());
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		// This reader returns at most three characters per read, so the decoder must carry partial
		// four-character groups and line breaks across reads.
		Reader smallReads = new FilterReader(new StringReader(sw.toString())) {
			public int read(char[] c, int off, int len) throws IOException { return super.read(c, off, Math.min(len, 3)); }
		};
		try (InputStream is = new Base64DecodingInStr(smallReads)) {
			is.transferTo(back);
		}
		assertArrayEquals(data, back.toByteArray());
	}
}
