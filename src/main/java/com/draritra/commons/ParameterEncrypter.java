package com.draritra.commons;

import com.glide.util.AutomationEncrypter;
import com.glide.util.IAutomationEncryptionKeyProvider;
import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.EncryptionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterEncrypter {
	/**
	 * The simple set of base 64 characters including padding "="
	 */
	private static final String BASE_64_REGEX = "(?:[A-Za-z0-9+\\/]{4})*(?:[A-Za-z0-9+\\/]{2}==|[A-Za-z0-9+\\/]{3}=)?";
	/**
	 * Patterns for identifying encrypted chunks of text
	 */
	private static final String ENCRYPTION_PREFIX = "SNC_ENC_VAL";
	private static final String ENCRYPTION_FORMAT = ENCRYPTION_PREFIX + "[%s]";
	/**
	 * Group 1 is the base64 payload, which decrypt and decryptIfFullyEncrypted read.
	 */
	private static final String ENCRYPTED_PARAM_REGEX = ENCRYPTION_PREFIX + "\\[(" + BASE_64_REGEX + ")\\]";
	private static final Pattern ENCRYPTED_PARAM_PATTERN = Pattern.compile(ENCRYPTED_PARAM_REGEX);
	private static final Pattern FULL_ENCRYPTED_PARAM_PATTERN = Pattern.compile("^" + ENCRYPTED_PARAM_REGEX + "$");
	//encrypted parameter names and values in ECC Queue assume a rigid form from the API of SNC_ENC_VAL:...
	public static final String LEGACY_ENCRYPTION_PREFIX = "SNC_ENC_VAL:";
	// encrypted parameter names are prefixed with enc:
	public static final String ENCRYPTED_PARAM_NAME_PREFIX = "enc:";

	/**
	 * The legacy form is "SNC_ENC_VAL:" or "enc:" followed by base64 with no closing bracket. The
	 * colon keeps the bracket form from matching here.
	 */
	private static final Pattern LEGACY_ENCRYPTED_PARAM_PATTERN = Pattern.compile("(?:" + LEGACY_ENCRYPTION_PREFIX + "|" +
			ENCRYPTED_PARAM_NAME_PREFIX + ")(" + BASE_64_REGEX + ")");

	/**
	 * The singleton instance
	 */
	private static final ParameterEncrypter SINGLETON;

	static {
		// the only place the default constructor is invoked
		SINGLETON = new ParameterEncrypter();
	}

	/**
	 * Set the default key provider to be used when a more specific one is not
	 * provided.
	 * @param keyProvider
	 */
	public static void setDefaultKeyProvider(IAutomationEncryptionKeyProvider keyProvider) {
		// Changes both the singleton and AutomationEncrypter's default. Instances built with an
		// explicit provider keep their own.
		SINGLETON.fKeyProvider = keyProvider;
		AutomationEncrypter.setDefaultKeyProvider(keyProvider);
	}

	public static ParameterEncrypter get() {
		return SINGLETON;
	}

	public static String format(String encryptedString) {
		return String.format(ENCRYPTION_FORMAT, encryptedString);
	}

	/**
	 * @param value - the string to be tested
	 * @return true if and only if there are chunks of encrypted text within the string
	 */
	public static boolean isEncrypted(String value) {
		if (StringUtil.nil(value)) {
			return false;
		}

		// find() makes any embedded token count, so "pwd=SNC_ENC_VAL[abcd]" is true.
		Matcher m = ENCRYPTED_PARAM_PATTERN.matcher(value);
		// preferred approach
		if (m.find()) {
			return true;
		}

		// legacy approach the encrypts the full parameter value
		m = LEGACY_ENCRYPTED_PARAM_PATTERN.matcher(value);
		if (m.find()) {
			return true;
		}

		return false;
	}

	/**
	 * @param value - the string to be tested
	 * @return true if and only if the string is a clean chunk of encrypted text
	 */
	public static boolean isFullyEncrypted(String value) {
		if (StringUtil.nil(value)) {
			return false;
		}

		// Only the bracket form spanning the entire string counts. A legacy value returns false.
		Matcher m = FULL_ENCRYPTED_PARAM_PATTERN.matcher(value);
		return m.matches();
	}

	private IAutomationEncryptionKeyProvider fKeyProvider;

	/**
	 * Uses the default key provider.
	 * <b>ONLY the singleton is created with this constructor, and it's private</b>
	 */
	private ParameterEncrypter() {
		this(AutomationEncrypter.getDefaultKeyProvider());
	}

	public ParameterEncrypter(IAutomationEncryptionKeyProvider encryptionKeyProvider) {
		fKeyProvider = encryptionKeyProvider;
	}

	public String encrypt(String value) throws EncryptionException {
		return encryptAndFormat(getEncrypter(fKeyProvider), value);
	}
	
	/**
	 * Each argument is encrypted separately and wrapped, while the format text stays plain.
	 * "%s:%s" with two arguments gives "SNC_ENC_VAL[..]:SNC_ENC_VAL[..]".
	 */
	public String encrypt(String valueFormat, String... args) throws EncryptionException {
		if (valueFormat == null) {
			throw new IllegalArgumentException("valueFormat must not be null");
		}

		// One encrypter is shared by all arguments.
		AutomationEncrypter enc = getEncrypter(fKeyProvider);
		Object[] encArgs = new Object[args.length];
		for (int idx = 0; idx < args.length; ++idx) {
			encArgs[idx] = encryptAndFormat(enc, args[idx]);
		}
		return String.format(valueFormat, encArgs);
	}
	
	private static String encryptAndFormat(AutomationEncrypter encrypter, String value) throws EncryptionException {
		if (value == null) {
			throw new IllegalArgumentException("value to be encryted must not be null");
		}
		
		return format(encrypter.encrypt(value));
	}

	public String decrypt(String value) throws EncryptionException {
		return decrypt(fKeyProvider, value);
	}

	public String decrypt(String value, EncryptionTransformationFunction transformationFunction) throws EncryptionException {
		return decrypt(fKeyProvider, value, transformationFunction);
	}

	/**
	 * Decrypts only when the whole value is a single bracket or legacy token. Anything else,
	 * including null or blank, is returned unchanged.
	 */
	public String decryptIfFullyEncrypted(String value) throws EncryptionException {
		if (StringUtil.nil(value)) {
			return value;
		}

		Matcher m = FULL_ENCRYPTED_PARAM_PATTERN.matcher(value);
		if (m.matches()) {
			return decryptString(fKeyProvider, m.group(1));
		}
		m = LEGACY_ENCRYPTED_PARAM_PATTERN.matcher(value);
		if (m.matches()) {
			return decryptString(fKeyProvider, m.group(1));
		}
		return value;
	}

	/**
	 * The trial decryption only checks that the payload decrypts with this key provider, and its
	 * result is discarded.
	 */
	public String normalizeLegacyEncryptedValue(String value) {
		if (StringUtil.notNil(value)) {
			Matcher m = LEGACY_ENCRYPTED_PARAM_PATTERN.matcher(value);
			if (m.matches()) {
				String encryptedString = m.group(1);
				try {
					decryptString(fKeyProvider, encryptedString);
				} catch (EncryptionException e) {
					// not decryptable: keep the value as it is
					return value;
				}
				return format(encryptedString);
			}
		}
		return value;
	}

	private static String decrypt(IAutomationEncryptionKeyProvider keyProvider, String value) throws EncryptionException {
		return decrypt(keyProvider, value, (EncryptionTransformationFunction) null);
	}

	private static String decrypt(IAutomationEncryptionKeyProvider keyProvider, String value,
			EncryptionTransformationFunction transformationFunction) throws EncryptionException {
		if (StringUtil.nil(value)) {
			return value;
		}

		// decrypt all preferrd pattern tokens first
		value = decrypt(keyProvider, value, ENCRYPTED_PARAM_PATTERN, transformationFunction);
		// decrypt all of the legacy encrypted tokens
		value = decrypt(keyProvider, value, LEGACY_ENCRYPTED_PARAM_PATTERN, transformationFunction);
		return value;
	}

	/**
	 * Decrypt tokens from a string that match the provided pattern
	 * NOTE: There is an assumption that the pattern will have one group and that the matcher.group(1) is 
	 * the encrypted text - this is a simplyifying convention established within this class, not a 
	 * Pattern and Matcher convention.
	 * 
	 * @param keyProvider
	 * @param value
	 * @param pattern
	 * @return the value with all matching tokens decrypted
	 * @throws EncryptionException
	 */
	private static String decrypt(IAutomationEncryptionKeyProvider keyProvider, String value, Pattern pattern, 
			EncryptionTransformationFunction transformationFunction) throws EncryptionException {	
		Matcher m = pattern.matcher(value);
		while (m.find()) {
			String encryptedToken = m.group();
			String encryptedString = m.group(1);
			String decryptString = decryptString(keyProvider, encryptedString);
			if (transformationFunction != null) {
				// The transformation applies to each token separately, never to the whole string.
				decryptString = transformationFunction.transform(decryptString);
			}

			// the matcher keeps scanning the original string; every occurrence of the token is replaced in the result
			value = value.replace(encryptedToken, decryptString);
		}
		return value;
	}
	
	private static String decryptString(IAutomationEncryptionKeyProvider keyProvider, String encryptedString) throws EncryptionException {
		AutomationEncrypter enc = getEncrypter(keyProvider);
		try {
			return enc.decrypt(encryptedString);
		} catch (Exception ex) {
			throw new EncryptionException(ex.getMessage(), ex);
		}
	}
	
	private static AutomationEncrypter getEncrypter(IAutomationEncryptionKeyProvider keyProvider) throws EncryptionException {
		try {
			// A new encrypter is built on every call, and constructor failures also surface as
			// EncryptionException.
			return new AutomationEncrypter(keyProvider);	
		} catch (Exception ex) {
			throw new EncryptionException(ex.getMessage(), ex);
		}
	}
}
