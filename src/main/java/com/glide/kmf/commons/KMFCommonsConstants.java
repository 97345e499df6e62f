/*
 * Shared constants for the KMF code: provider and algorithm names, the certificate store location,
 * token format labels, time spans and sizes.
 */
package com.glide.kmf.commons;

public final class KMFCommonsConstants {

  /**
   * Name under which the Bouncy Castle FIPS provider registers itself.
   */
  public static final String BC_PROVIDER =
      "BCFIPS";
  public static final String SIGNATURE_ALGORITHM =
      "";
  public static final String SIGNATURE_ALGORITHM_ED25519 =
            "";
  public static final String ACCESS_POLICY_PREFIX =
      "AutoGen";
  /**
   * This path is relative to the directory named by the java.home system property, whose key is
   * JAVA_HOME below.
   */
  public static final String CACERTS_PATH = "/lib/security/cacerts";
  public static final String JAVA_HOME = "java.home";
  public static final String SIGN_RSA_SHA512_ALGORITHM =
            "";
  public static final String COMPACT_FORMAT = "JOSE";
  public static final String SIG_KEY_NAME = "publickeysig";
  public static final long HOUR = 1;
  public static final long HOUR_24 = 24;
  public static final int NONCE_LENGTH = 32;
  public static final int TWO = 2;
  public static final int HEADER = 1;
  public static final int BODY = 2;
  public static final int SIGNATURE = 3;
  public static final String PROPERTIES_INSTANCE_ID = "instance_id";

}
