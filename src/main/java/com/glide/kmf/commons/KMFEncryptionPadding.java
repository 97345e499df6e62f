package com.glide.kmf.commons;

/**
 * Options for the padding used for KMF encryption/decryption
 * processes.
 *
 */
public enum KMFEncryptionPadding {

  PKCS7(""),
  OAEP_SHA1_MGF1(""),
  OAEP_SHA256_MGF1(""),
  NOPADDING("NOPADDING"),
  PKCS5("PKCS5Padding");

  private final String fPadding;

  private KMFEncryptionPadding(String padding) {
    fPadding = padding;
  }

  public String getPadding() {
    return fPadding;
  }

}
