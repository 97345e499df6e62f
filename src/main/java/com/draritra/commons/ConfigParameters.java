package com.draritra.commons;

import com.glide.util.AutomationEncrypter;
import com.glide.util.IAutomationEncryptionKeyProvider;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.EncryptionException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values are normalized on every put and decrypted on get. getRawParameter returns them as stored.
 */
public class ConfigParameters extends HashMap<String, String> {
	public static final String ECC_QUEUE_ENCRYPTED_PARAM_PREFIX = "SNC_ENC_VAL:";
	/**
	 * Keys such as "enc:password" mark values that arrive already encrypted.
	 */
	private static final Pattern ENCRYPTED_PARAM_NAME_PATTERN = Pattern.compile("^enc:(.*)$");

	private static final long serialVersionUID = 1L;

	private final ParameterEncrypter fEncrypter;

	public ConfigParameters() {
		this(AutomationEncrypter.getDefaultKeyProvider());
	}

	public ConfigParameters(IAutomationEncryptionKeyProvider encryptionKeyProvider) {
		fEncrypter = new ParameterEncrypter(encryptionKeyProvider);
	}

	public ConfigParameters(Map<String, String> params) {
		this(AutomationEncrypter.getDefaultKeyProvider(), params);
	}

	public ConfigParameters(IAutomationEncryptionKeyProvider encryptionKeyProvider, Map<String, String> params) {
		this(encryptionKeyProvider);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Goes through put so that copied entries are normalized as well.
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Enforces format SNC_ENC_VAL[...] for encrypted values
	 */
	@Override
	public String put(String key, String value) {
		return super.put(key, normalize(key, value));
	}

	/**
	 * Normalize the encrypted value for the key such that all encrypted
	 * parameters end up in the format SNC_ENC_VAL[...]; values of parameter
	 * names with prefix enc: are wrapped in that format.
	 * 
	 * @param key - parameter name
	 * @param value - parameter value
	 * @return the normalized value
	 */
	private String normalize(String key, String value) {
		Matcher m = ENCRYPTED_PARAM_NAME_PATTERN.matcher(key);
		// The whole value of an "enc:" key is wrapped as is, so "xyz1" becomes
		// "SNC_ENC_VAL[xyz1]"; a value wrapped already (a copied map) stays as it is.
		if (m.matches() && !ParameterEncrypter.isFullyEncrypted(value)) {
			// if the value is encrypted, we need to make sure we can detect it later
			value = ParameterEncrypter.format(value);
		} else {
			// take this value and make sure it is uses the more flexible
			// encryption format SNC_ENC_VAL[];
			value = fEncrypter.normalizeLegacyEncryptedValue(value);
		}
		return value;
	}

	@Override
	public String get(Object key) {
		// Only String keys are accepted. Any other key type throws instead of returning null as
		// HashMap would.
		if (!(key instanceof String)) {
			throw new IllegalArgumentException("Provided key was not of type String");
		}
		return get((String) key, null);
	}

	/**
	 * Returns the stored value without decrypting it
	 * @param key
	 * @return the raw value
	 */
	public String getRawParameter(String key) {
		return super.get(key);
	}

	// returns the default value when the raw value is null or blank
	public String getRawParameter(String key, String defaultValue) {
		String value = getRawParameter(key);
		return StringUtil.nil(value) ? defaultValue : value;
	}

	/**
	 * Encrypt a parameter prior to storing it in the map
	 * @param key
	 * @param value
	 * @throws EncryptionException 
	 */
	public void encryptAndPut(String key, String value) throws EncryptionException {
		// Uses super.put because the value is already in SNC_ENC_VAL[...] form and must skip
		// normalize.
		super.put(key, fEncrypter.encrypt(value));
	}
	
	public void encryptAndPut(String key, String valueFormat, String... valueArgs) throws EncryptionException {
		super.put(key, fEncrypter.encrypt(valueFormat, valueArgs));
	}

	/**
	 * Special getter that will return the default value when the key does not exist
	 * or the key's value is null or blank
	 * @param key
	 * @param defaultValue
	 * @return the decrypted value, or the default value
	 */
	public String get(String key, String defaultValue) {
		String value = getRawParameter(key);
		if (StringUtil.nil(value)) {
			return defaultValue;
		}
		// A decryption failure does not throw; the caller gets the stored, still encrypted value.
		try {
			return fEncrypter.decrypt(value);
		} catch (EncryptionException e) {
			Log.warn("Unable to decrypt parameter: " + key + ", using encrypted value " + value + " instead", e);
			return value;
		}
	}

	/**
	 * The same as get(key, defaultValue), except each decrypted token passes through
	 * transformationFunction.
	 */
	public String get(String key, String defaultValue, EncryptionTransformationFunction transformationFunction) {
		String value = getRawParameter(key);
		if (StringUtil.nil(value)) {
			return defaultValue;
		}
		try {
			return fEncrypter.decrypt(value, transformationFunction);
		} catch (EncryptionException e) {
			Log.warn("Unable to decrypt parameter: " + key + ", using encrypted value " + value + " instead", e);
			return value;
		}
	}

	public String getParameter(String key) {
		return getParameter(key, null);
	}

	public String getParameter(String key, String defaultValue) {
		return get(key, defaultValue);
	}

	public int getIntParameter(String key) {
		return getIntParameter(key, 0);
	}

	public int getIntParameter(String key, int defaultValue) {
		// The value is parsed after decryption. A missing key reaches parseInt as null along with
		// the default.
		String value = get(key);
		return StringUtil.parseInt(value, defaultValue);
	}

	public long getLongParameter(String key) {
		return getLongParameter(key, 0);
	}

	public long getLongParameter(String key, long defaultValue) {
		String value = get(key);
		return StringUtil.parseLong(value, defaultValue);
	}

	public boolean getBooleanParameter(String key) {
		return getBooleanParameter(key, false);
	}

	public boolean getBooleanParameter(String key, boolean defaultValue) {
		String value = get(key);
		// A missing or blank value gives the default rather than false.
		if (StringUtil.nil(value)) {
			return defaultValue;
		}
		return StringUtil.toBoolean(value);
	}
}
