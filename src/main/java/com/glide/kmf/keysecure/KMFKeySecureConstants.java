/*
 * Collects the names, values and message texts shared by the KeySecure REST code. These include
 * configuration property keys, REST paths, query templates for String.format, header and form
 * field names, HTTP status bounds and error message prefixes. Two values are read from
 * GlideProperties once, when the class is initialized: fIsProductionMode, defaulting to true, and
 * IKEK_NAME. IKEK_NAME is "inst_" + the KeySecure username property + "_" + the instance_id
 * property + "_IKEK", so username u and instance id abc give inst_u_abc_IKEK. Later property
 * changes do not alter either value.
 */
package com.glide.kmf.keysecure;

import com.glide.util.GlideProperties;

/**
 * This class holds common constant values used for KeySecure REST operations.
 */

public class KMFKeySecureConstants {

	// KMF Constants
	public static final String KMF_PRODUCTION_MODE = "kmf.production.mode";
	/**
	 * Public and not final, so any code can reassign it after it is read at class load.
	 */
	public static boolean fIsProductionMode = 
	    GlideProperties.getBoolean(KMF_PRODUCTION_MODE , true);

	// KeySecure Constants
	public static final int AES_SIZE = 256;
	public static final int TAG_BYTES_LENGTH = 16;
	
	public static final int SSL_PORT = 443;
	/**
	 * KMFKeySecureRestHelper treats 200 up to but not including HTTP_STATUS_300 as success, so 204
	 * passes and 301 fails.
	 */
	public static final int HTTP_STATUS_200 = 200;
	public static final int HTTP_STATUS_300 = 300;

	public static final char BASE64_PADDING_CHARACTER = '=';
	/**
	 * Base64 writes 4 characters per 3 input bytes, rounded up. 16 bytes give 6 groups, which is
	 * 24 characters ending in two '=' pads. 12 bytes give 4 groups, which is 16 characters with no
	 * padding.
	 */
	public static final int BASE64_16BYTE_IV_LENGTH = 24;
	public static final int BASE64_12BYTE_IV_LENGTH = 16;

	public static final String APPLICATION_JSON = "application/json";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String HTTPS = "https://";
	public static final String INCLUDE_MATERIAL_TRUE = "/?includeMaterial=true";
	/**
	 * Each template starts with two %s that supply the text before the query. The versioned forms
	 * add an int for %d, and the single-key forms put the name last, inserted exactly as given. A
	 * non-integer for %d makes String.format throw IllegalFormatConversionException.
	 */
	public static final String GET_ALL_KEYS_URI = "%s%s?skip=0&limit=-1";
	public static final String GET_ALL_KEYS_URI_VERSIONED = "%s%s?skip=0&limit=-1&version=%d";
	public static final String GET_SINGLE_KEY_URI = "%s%s?skip=0&name=%s";
	public static final String GET_SINGLE_KEY_URI_VERSIONED = "%s%s?skip=0&limit=1&version=%d&name=%s";
	public static final String INSTANCE_ID = "instance_id";

	public static final String IKEK_USAGE_MASK = "60";

	public static final String INSTANCE_KEK = "instanceKek";
	public static final String KMF_KEYSECURE_IMK_ALIAS = "kmf.keysecure.imk.alias";
	// Public and Private key suffixes
	public static final String PUBLIC_KEY = "publicKey";
	public static final String PRIVATE_KEY = "privateKey";
	
	// KeySecure Configuration Properties
	public static final String KMF_KEYSECURE_AUTH_LABELS = "kmf.keysecure.auth.labels";
	/**
	 * These are property keys to look up through GlideProperties, not the values themselves;
	 * KMF_KEYSECURE_USERNAME is also read here to build IKEK_NAME.
	 */
	public static final String KMF_KEYSECURE_ENABLED = "kmf.keysecure.enabled";
	public static final String KMF_KEYSECURE_GRANTTYPE = "kmf.keysecure.granttype";
	public static final String KMF_KEYSECURE_PASSWORD = "kmf.keysecure.password";
	public static final String KMF_KEYSECURE_PORT = "kmf.keysecure.port";
	public static final String KMF_KEYSECURE_USERNAME = "kmf.keysecure.username";  
	// NAE
	public static final String KMF_NAE_ENABLED = "kmf.nae.enabled";
	public static final String KMF_NAE_KEY = "kmf.nae.key";
	// IKEK
	public static final String IKEK_NAME = "inst_" 
	        + GlideProperties.get(KMF_KEYSECURE_USERNAME, "") 
			+ "_" + GlideProperties.get(INSTANCE_ID) + "_IKEK";

	// KeySecure REST URI Values
	public static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Holds no trailing space, so an Authorization value built from it needs the separator added
	 * before the token.
	 */
	public static final String BEARER_HEADER = "Bearer";
	public static final String DURATION = "duration";
	public static final String GRANT_TYPE = "grant_type";
	public static final String JWT = "jwt";
	public static final String LABELS = "labels";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
	
	// KeySecure Constants
	public static final String KEYSECURE_AUTH_TOKEN_URL = "/api/v1/auth/tokens";
	public static final String KEYSECURE_DECRYPT_URI = "/api/v1/crypto/decrypt";
	public static final String KEYSECURE_ENCRYPT_URI = "/api/v1/crypto/encrypt";
	public static final String KEYSECURE_KEYS_URI = "/api/v1/vault/keys2";
	public static final String KMF_KEYSECURE_URL = "kmf.keysecure.url";
	
	// KeySecure Error Codes & Messages
	public static final String KEYSECURE_ENABLED = "KMF with KeySecure is enabled";
   public static final String KEYSECURE_DISABLED = "KMF with KeySecure is disabled";

	/**
	 * Texts ending in ": " are prefixes for a detail the caller appends; this one and
	 * ERROR_GETTING_AUTH_JWT hold the same text.
	 */
	public static final String ERROR_KEYSECURE_GETTING_JWT = "Error getting auth JWT from KeySecure: ";
	public static final String ERROR_BUILDING_JSON_BODY = "Error constructing JSON body for KeySecure request: ";
	public static final String ERROR_KEYSECURE_NON_BASE64 = "Error providing non-Base64-encoded data to encrypt: ";
	public static final String ERROR_KEYSECURE_UNREACHABLE = "Unable to reach KeySecure: ";
	public static final String ERROR_KEYSECURE_DOWN = "Error KeySecure is down: ";
	public static final String ERROR_KEYSECURE_CREATE_SOCKET = "Error creating socket with KeySecure: ";

	/**
	 * sendHttpRequest in KMFKeySecureRestHelper logs this prefix with either the status code and
	 * reason phrase or the IOException text.
	 */
	public static final String ERROR_KEYSECURE_REST = "Error making HTTP request to KeySecure: ";
	public static final String ERROR_UNKNOWN_HTTP_REQUEST = "Error with unknown HTTP request: ";
	public static final String ERROR_ENCRYPTING_KEY = "Error encrypting key on KeySecure: ";
	public static final String ERROR_DECRYPTING_KEY = "Error decrypting key on KeySecure: ";
	public static final String ERROR_GETTING_AUTH_JWT = "Error getting auth JWT from KeySecure: ";

	public static final String ERROR_WRAPPING_KEY_WITH_IKEK = "Error wrapping key with IKEK on instance: ";
	public static final String ERROR_KEYSECURE_SECRET_KEY_GENERATOR = "Error while creating key using KMFKeySecureSecretKeyGenerator";
	public static final String ERROR_UNWRAPPING_WITH_MK_ON_KEYSECURE = "Error while unwrapping key with Master Key on keysecure";
	public static final String UNWRAPPED_KEY_LENGTH_MISMATCH = "Unwrapped key returned by " +
			"Key Secure does not match expected length.";
	public static final String UNWRAPPED_KEY_UNSUPPORTED_ALGORITHM = "Unwrapped key algorithm is not supported by KMF.";
	public static final String ERROR_WRAPPING_WITH_MK_ON_KEYSECURE = "Error wrapping key with Master Key on KeySecure";
	public static final String ERROR_COMPUTE_HMAC_IS_NOT_SUPPORTED = "Error: Compute HMAC is not supported for KeySecureRegistryWrapper";
	public static final String ERROR_PARSING_WRAPPED_KEY = "Error parsing wrapped key as cipher text blob did " +
			"not match expected length.";
	public static final String ERROR_RETRIEVING_KEY_ID_FROM_NAME = "Error retrieving KeySecure key Id from key name.";
	public static final String ERROR_NULL_KEYNAME = "Error key name is null.";
	public static final String ERROR_INVALID_KEY_VERSION = "Error key version is invalid";
	/**
	 * A format with one %s for the name of the null or empty argument.
	 */
	public static final String ERROR_NIL_ARGUMENT = "Error %s is null or empty";
}
