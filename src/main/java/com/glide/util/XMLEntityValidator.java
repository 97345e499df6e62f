package com.glide.util;

import java.util.List;

public class XMLEntityValidator {

  static final String GLIDE_XML_ENTITY_WHITELIST_ENABLED = "glide.xml.entity.whitelist.enabled";
  static final String GLIDE_XML_ENTITY_WHITELIST = "glide.xml.entity.whitelist";
  static final String GLIDE_XML_EXTERNAL_ENTITY_LOGGING_ENABLED = "glide.xml.entity.usage.enabled";
  static final String GLIDE_XML_EXTERNAL_ENTITY_LOGGING_CONFIG = "glide.xml.entity.usage.config";
  static final String GLIDE_XML_EXTERNAL_ENTITY_LOGGING_CONFIG_DEFAULT = "XML Entity:progressive(10):100";

  private static final GlideProperty fWhitelistEnabled = new GlideProperty(GLIDE_XML_ENTITY_WHITELIST_ENABLED, true);
  private static final GlideProperty fXmlEntityWhitelistProp = new GlideProperty(GLIDE_XML_ENTITY_WHITELIST, "");

  private static final String HTTP_PROTOCOL = "http:";
  private static final String HTTPS_PROTOCOL = "https:";

  // external entity logging properties
  private static final GlideProperty fLoggingEnabled = new GlideProperty(GLIDE_XML_EXTERNAL_ENTITY_LOGGING_ENABLED, true);
  private static final GlideProperty fLoggingConfig = new GlideProperty(GLIDE_XML_EXTERNAL_ENTITY_LOGGING_CONFIG,
      GLIDE_XML_EXTERNAL_ENTITY_LOGGING_CONFIG_DEFAULT);

  private static EventCountingLogger entityLogger;

  /**
   * Method returns true only if the publicId is set and the systemId meets the following requirements:
   * 1. Uses the http or https protocol
   * 2. The glide.xml.entity.whitelist.enabled property is false
   *             or it begins with an entry in the glide.xml.entity.whitelist property
   * @param publicId The public Id of the external entity.
   * @param systemId The system Id of the external entity.
   * @return true if allowed, false if not
   */
  public static boolean isAllowed(String publicId, String systemId) {

    // A null publicId is refused without logging. systemId must not be null.
    if (publicId == null)
      return false;

    String entityLocation = systemId.trim().toLowerCase();

    if (!entityLocation.startsWith(HTTP_PROTOCOL) && !entityLocation.startsWith(HTTPS_PROTOCOL)) {
      logBlockedEntity(publicId, systemId);
      return false;
    }

    // whitelist blocks everything
    // check props to see if turned off
    if (!fWhitelistEnabled.isFalse() && !isWhitelisted(systemId)) {
      // Reached when the whitelist is not explicitly turned off and no entry is a prefix of
      // systemId.
      logBlockedEntity(publicId, systemId);
      return false;
    }

    return true;
  }

  /**
   * Method returns true only if the publicId is set and the systemId uses the http or https protocol
   * @param publicId The public Id of the external entity.
   * @param systemId The system Id of the external entity.
   * @return true if allowed, false if not
   */
  public static boolean isPublicAllowed(String publicId, String systemId) {
    // Same checks as isAllowed, without the whitelist.
    if (publicId == null)
      return false;

    String entityLocation = systemId.trim().toLowerCase();
    if (!entityLocation.startsWith(HTTP_PROTOCOL) && !entityLocation.startsWith(HTTPS_PROTOCOL)) {
      logBlockedEntity(publicId, systemId);
      return false;
    }

    return true;
  }

  private static void logBlockedEntity(String publicId, String systemId) {
    // When logging is off, no logger is ever created.
    if (!fLoggingEnabled.isTrue())
      return;

    // The lock ensures only one logger is created, even when several blocked entities arrive at
    // once.
    synchronized (fLoggingEnabled) {
      if (entityLogger == null) {
        try {
          // the logger may throw an illegal argument exception if a configuration is invalid
          // falling back to default ensures that the blocking exception is thrown instead
          entityLogger = new EventCountingLogger(fLoggingConfig.getValue());
        } catch (IllegalArgumentException e) {
          entityLogger = new EventCountingLogger(GLIDE_XML_EXTERNAL_ENTITY_LOGGING_CONFIG_DEFAULT);
        }
      }
    }

    // Logging runs outside the lock.
    entityLogger.info(publicId + ":" + systemId);
  }

  private static boolean isWhitelisted(String systemId) {
    // Case-sensitive prefix match against the untrimmed, original systemId.
    for (String entry: fXmlEntityWhitelistProp.getArrayList())
      if (systemId.startsWith(entry))
        return true;

    return false;
  }

  static List<String> getXmlEntityWhitelist() {
    return fXmlEntityWhitelistProp.getArrayList();
  }

}
