/*
 * Key algorithms with their algorithm names, plus lookups from a name back to its constant.
 */
package com.glide.kmf.commons;

import com.glide.util.StringUtil;

public enum KMFKeyAlgorithm {

  AES("AES"),
  RSA("RSA"),
  HMAC("HMAC"),
  EC(""),
  TRIPLEDES("DESede");

  private final String fAlgorithmName;

  private KMFKeyAlgorithm(String algo) {
    fAlgorithmName = algo;
  }

  public String getAlgorithmName() {
    return fAlgorithmName;
  }

  /**
   * Scans all constants for an exact, case-sensitive name match, so "DESede" gives TRIPLEDES but
   * "aes" gives null; nil input also gives null.
   */
  public static KMFKeyAlgorithm forAlgorithmName(String algorithmName) {
    if (StringUtil.nil(algorithmName)) {
      return null;
    }

    for (KMFKeyAlgorithm algorithm : KMFKeyAlgorithm.values()) {
      if (algorithmName.equals(algorithm.getAlgorithmName())) {
        return algorithm;
      }
    }

    return null;
  }

  /**
   * Calls equals on the constant's name, so a null argument returns false instead of throwing; the
   * checks below work the same way.
   */
  public static boolean isAES(String algo) {
    return AES.getAlgorithmName().equals(algo);
  }

  public static boolean isRSA(String algo) {
    return RSA.getAlgorithmName().equals(algo);
  }

  public static boolean isHMAC(String algo) {
    return HMAC.getAlgorithmName().equals(algo);
  }

  public static boolean isEC(String algo) {
    return EC.getAlgorithmName().equals(algo);
  }
  
  public static boolean isTRIPLEDES(String algo) {
	  return TRIPLEDES.getAlgorithmName().equals(algo);
  }
}
