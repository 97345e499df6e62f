/*
 * Resolves each external StAX entity by asking XMLEntityValidator: a rejected one is logged and
 * replaced with empty content, an accepted one returns null so the parser resolves it.
 */
package com.glide.util;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

public class XMLStreamResolver implements XMLResolver {

  public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) throws XMLStreamException {

    if (!XMLEntityValidator.isAllowed(publicID, systemID.trim().toLowerCase())) {
      Log.warn("XMLEntityValidator disallowed XML external entity " + publicID + " : " + systemID);
      return new ByteArrayInputStream(new byte[0]);
    }
    return null;
  }
}
