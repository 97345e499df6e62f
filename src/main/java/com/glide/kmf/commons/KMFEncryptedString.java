/*
 * Holds an encrypted value as key ID, base64 flag and cipher text, and converts between that form
 * and its tagged string form. fromString matches the whole string against the main pattern, takes
 * the three parts from its groups, and checks a second pattern to record whether the old start tag
 * form was used. toString writes the parts back out. isEncryptedKey runs the same main pattern on
 * bytes decoded as UTF-8.
 */
package com.glide.kmf.commons;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.draritra.edgeencryption.meta.MetadataParsingException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KMFEncryptedString {

  // Groups: key ID (2), base64 flag (3), cipher text (4)
  private static final Pattern KMF_ENCRYPTED_KEY_PATTERN =
      Pattern.compile("");

  private static final Pattern OLD_KMF_ENCRYPTED_KEY_PATTERN =
      Pattern.compile("");

  private String fKeyId;
  private boolean fIsBase64Encoded;
  private String fCipherText;
  private boolean fUseOldStartTags;

  /**
   * This constructor leaves fUseOldStartTags false; only the Builder can set it.
   */
  public KMFEncryptedString(String keyId, boolean isBase64Encoded,
      String cipherText) {
    super();
    Objects.requireNonNull(keyId);
    Objects.requireNonNull(cipherText);
    this.fKeyId = keyId;
    this.fIsBase64Encoded = isBase64Encoded;
    this.fCipherText = cipherText;
  }

  KMFEncryptedString(Builder builder) {
    super();
    this.fCipherText = builder.fCipherText;
    this.fIsBase64Encoded = builder.fIsBase64Encoded;
    this.fKeyId = builder.fKeyId;
    this.fUseOldStartTags = builder.fUseOldStartTags;
  }

  public static KMFEncryptedString fromString(String encryptedKeyString) {
    // Nil input fails with IllegalArgumentException before any matching, while non-matching input
    // fails with MetadataParsingException.
    if (StringUtil.nil(encryptedKeyString)) {
      throw new IllegalArgumentException(
          "Cannot construct KMFEncryptedKey from nil string");
    }

    Matcher matcher = KMF_ENCRYPTED_KEY_PATTERN.matcher(encryptedKeyString);
    // matches succeeds only when the pattern covers the whole string.
    if (!matcher.matches()) {
      throw new MetadataParsingException(
          "Invalid KMFEncryptedKey string: \"" + encryptedKeyString + "\"");
    }

    String keyId = matcher.group(2);

    boolean base64Flag = false;
    // The flag is true only when it parses to exactly 1: "1" or "01" gives true, while "0" or "2"
    // gives false. An unparsable flag quietly falls back to false, and other runtime errors are
    // logged before the same fallback.
    try {
      base64Flag = Integer.parseInt(matcher.group(3)) == 1;
    } catch (NumberFormatException e) {
    } catch (RuntimeException e) {
      Log.error("Runtime Exception while processing encrypted string: "
          + e.toString() + ".  Continuing with non-base64 processing.");
    }

    String cipherText = matcher.group(4);

    // This runs on the full input, and its result only decides which start tag toString writes
    // back.
    Matcher useOldStartTagsMatcher = OLD_KMF_ENCRYPTED_KEY_PATTERN
        .matcher(encryptedKeyString);

    return new Builder(keyId, base64Flag, cipherText)
        .useOldStartTags(useOldStartTagsMatcher.matches()).build();
  }

  public static boolean isEncryptedKey(byte[] encryptedBytes) {
    // Malformed UTF-8 bytes decode to replacement characters instead of throwing.
    return isEncryptedKey(new String(encryptedBytes, StandardCharsets.UTF_8));
  }

  private static boolean isEncryptedKey(String encryptedKeyString) {
    Matcher matcher = KMF_ENCRYPTED_KEY_PATTERN.matcher(encryptedKeyString);
    return matcher.matches();
  }

  @Override
  public String toString() {
    // Writes the flag as the digit "1" or "0", which fromString reads back through parseInt.
    return (fUseOldStartTags ? "" : "") + ""
        + fKeyId + "" + "" + (fIsBase64Encoded ? "1" : "0") + "" + "" + fCipherText
        + "";
  }

  public String getKeyId() {
    return fKeyId;
  }

  public boolean isBase64Encoded() {
    return fIsBase64Encoded;
  }

  public String getCipherText() {
    return fCipherText;
  }

  public static class Builder {

    private final String fCipherText;
    private final boolean fIsBase64Encoded;
    private final String fKeyId;
    private boolean fUseOldStartTags;

    public Builder(String keyId, boolean isBase64Encoded, String cipherText) {
      super();
      this.fKeyId = Objects.requireNonNull(keyId);
      this.fCipherText = Objects.requireNonNull(cipherText);
      this.fIsBase64Encoded = isBase64Encoded;
    }

    public Builder useOldStartTags(boolean useOldStartTags) {
      this.fUseOldStartTags = useOldStartTags;
      return this;
    }

    public KMFEncryptedString build() {
      return new KMFEncryptedString(this);
    }

  }
}
