package com.draritra.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.util.AutomationEncryptionKey;
import com.glide.util.IAutomationEncryptionKeyProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job C6: config parameters with encrypted values, under a key provider the test supplies.
 */
public class CommonsJobsTest {

	/** Keys of the test: the current one first, older ones after it. */
	public static class TestKeys implements IAutomationEncryptionKeyProvider {
		private final List<AutomationEncryptionKey> fKeys = new ArrayList<>();

		public TestKeys(String... base64Keys) {
			for (String k : base64Keys)
				addKey(k);
		}

		public List<AutomationEncryptionKey> getKeys() {
			return fKeys;
		}

		public AutomationEncryptionKey getCurrentKey() {
			return fKeys.get(0);
		}

		public void addKey(String key) {
			fKeys.add(new AutomationEncryptionKey(key));
		}
	}

	@Test
	void c6ConfigParametersWithEncryptedValues() throws Exception {
		TestKeys keys = new TestKeys("AAECAwQFBgcICQoLDA0ODxAREhMUFRYX");
		ConfigParameters cp = new ConfigParameters(keys);
		cp.encryptAndPut("password", "s3cret");
		assertTrue(ParameterEncrypter.isFullyEncrypted(cp.getRawParameter("password")));
		assertEquals("s3cret", cp.get("password"));
		cp.encryptAndPut("url", "jdbc://%s@db/%s", "bob", "sales");
		assertEquals("jdbc://bob@db/sales", cp.get("url"));

		// a legacy token and a value under an "enc:" name are stored in the bracket form
		String token = new ParameterEncrypter(keys).encrypt("tok").replaceAll("^SNC_ENC_VAL\\[(.*)\\]$", "$1");
		cp.put("legacy", "SNC_ENC_VAL:" + token);
		cp.put("enc:token", token);
		assertEquals("SNC_ENC_VAL[" + token + "]", cp.getRawParameter("legacy"));
		assertEquals("tok", cp.get("legacy"));
		assertEquals("tok", cp.get("enc:token"));
		// a copy keeps every value readable
		assertEquals("tok", new ConfigParameters(keys, cp).get("enc:token"));

		// an older key still decrypts; a stranger's key leaves the stored value
		TestKeys rotated = new TestKeys("FxYVFBMSERAPDg0MCwoJCAcGBQQDAgEA", "AAECAwQFBgcICQoLDA0ODxAREhMUFRYX");
		assertEquals("s3cret", new ConfigParameters(rotated, cp).get("password"));
		ConfigParameters stranger = new ConfigParameters(new TestKeys("FxYVFBMSERAPDg0MCwoJCAcGBQQDAgEA"), cp);
		assertEquals(cp.getRawParameter("password"), stranger.get("password"));
	}
}
