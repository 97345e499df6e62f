/*
 * Builds the default KMFTagMap from fixed tag strings and exposes it as one shared static
 * instance. Each tag string is turned into bytes once, when the class loads, and those arrays go
 * into the KMFTagMap constructor.
 */
package com.glide.kmf.commons;

import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.util.StringUtil;

public class KMFDefaultTagMap {

  //    Tag strings
  public static final String ENCRYPTION_OLD_START_TAG_STRING = "";
  public static final String ENCRYPTION_START_TAG_STRING = "";
  public static final String ENCRYPTION_END_TAG_STRING = "";
  public static final String METADATA_FIELD_END_TAG_STRING = "";
  public static final String METADATA_END_TAG_STRING = "";
  public static final String KEY_START_TAG_STRING = "";
  public static final String BASE64_START_TAG_STRING = "";

  // tag constants in bytes format
  private static final byte[] ENCRYPTION_START_TAG = StringUtil
      .toBytes(ENCRYPTION_START_TAG_STRING);
  /**
   * Static fields are initialised in textual order, so all these arrays must stay above TAG_MAP;
   * if they were moved below it, TAG_MAP would be built from nulls.
   */
  private static final byte[] ENCRYPTION_OLD_START_TAG = StringUtil
      .toBytes(ENCRYPTION_OLD_START_TAG_STRING);
  private static final byte[] ENCRYPTION_END_TAG = StringUtil
      .toBytes(ENCRYPTION_END_TAG_STRING);
  private static final byte[] METADATA_FIELD_END_TAG = StringUtil
      .toBytes(METADATA_FIELD_END_TAG_STRING);
  private static final byte[] METADATA_END_TAG = StringUtil
      .toBytes(METADATA_END_TAG_STRING);
  private static final byte[] KEY_START_TAG = StringUtil
      .toBytes(KEY_START_TAG_STRING);
  private static final byte[] BASE64_START_TAG = StringUtil
      .toBytes(BASE64_START_TAG_STRING);

  /**
   * The arguments must follow the KMFTagMap constructor's parameter order, and all of them are
   * byte arrays, so swapping two would compile and silently mix up the tags.
   */
  public static KMFTagMap TAG_MAP = new KMFTagMap(
      KMFDefaultTagMap.ENCRYPTION_START_TAG,
      KMFDefaultTagMap.ENCRYPTION_OLD_START_TAG,
      KMFDefaultTagMap.ENCRYPTION_END_TAG,
      KMFDefaultTagMap.METADATA_FIELD_END_TAG,
      KMFDefaultTagMap.METADATA_END_TAG, KMFDefaultTagMap.KEY_START_TAG,
      KMFDefaultTagMap.BASE64_START_TAG);

  //  accessor for tag map
  public static KMFTagMap getTagMap() {
    // Every call returns the same instance, so all callers share it.
    return TAG_MAP;
  }
}
