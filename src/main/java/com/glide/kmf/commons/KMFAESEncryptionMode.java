/*
 * AES cipher modes, each holding its standard JCA mode name.
 */
package com.glide.kmf.commons;

/**
 * Modes for the AES encryption.
 */
public enum KMFAESEncryptionMode {

  GCM("GCM"),
  CBC("CBC"),
  ECB("ECB");

  private final String fModeName;

  private KMFAESEncryptionMode(String modeName) {
    fModeName = modeName;
  }

  /**
   * Returns the bare name, for example "CBC" for CBC.
   */
  public String getModeName() {
    return fModeName;
  }

}
