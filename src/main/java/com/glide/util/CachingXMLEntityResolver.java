package com.glide.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Allows a set of special entity definitions to be cached the first time needed, and then available
 * quickly for other lookups.  It also serves as a gate keeper for allowing entities or not.
 *
 */
public class CachingXMLEntityResolver implements EntityResolver {
  private static GlideProperty fDebug = new GlideProperty("glide.xmlutil.caching_entity_resolver.debug",
      false);
  private static Map fDTDBytesCache = new HashMap();
  private final static String fResourceBasePath = "com/glide/util/dtd/";
  private static HashMap fEntityMap;

  static {
    fEntityMap = new HashMap();

    fEntityMap.put("-//W3C//DTD XHTML 1.0 Transitional//EN",
        fResourceBasePath + "xhtml1-transitional.dtd");

    fEntityMap.put("-//W3C//ENTITIES Latin 1 for XHTML//EN", fResourceBasePath + "xhtml-lat1.ent");

    fEntityMap.put("-//W3C//ENTITIES Special for XHTML//EN",
        fResourceBasePath + "xhtml-special.ent");

    fEntityMap.put("-//W3C//ENTITIES Symbols for XHTML//EN",
        fResourceBasePath + "xhtml-symbol.ent");

    fEntityMap.put("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
        fResourceBasePath + "web-app_2_3.dtd");
    
    Iterator i = fEntityMap.keySet().iterator();

    while (i.hasNext()) {
      final String key = (String) i.next();
      final String resource = (String) fEntityMap.get(key);
      try {
        loadResourceIntoCache(key, resource);
      } catch (final IOException e) {
        Log.error(e);
      }
    }
  }

  /**
   * Loads a classpath resource into the cache under the given public id. Will not
   * place item in cache if it does not exist.
   * 
   * @param publicId
   *            The public id the resource is cached under
   * @param resource
   *            The classpath location of the resource
   * @throws IOException
   */
  private final static void loadResourceIntoCache(final String publicId, final String resource)
      throws IOException {
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    final InputStream inputStream = classLoader.getResourceAsStream(resource);

    if (inputStream == null) {
      Log.warn("CachingXMLEntityResolver DTD entity not found in classpath:" + publicId);
    } else {
      try {
        final byte[] b = getBytes(inputStream);
        fDTDBytesCache.put(publicId, b);
      } finally {
        inputStream.close();
      }
    }
  }

  /**
   * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
   */
  @Override
  public InputSource resolveEntity(final String publicId, final String systemId)
      throws SAXException, IOException {

    byte[] cb = (byte[]) fDTDBytesCache.get(publicId);

    if (cb != null) {
      debug("CachingXMLEntityResolver resolving entity from static cache", publicId, systemId);

      return new InputSource(new ByteArrayInputStream(cb));
    } else if (!XMLEntityValidator.isAllowed(publicId, systemId.trim().toLowerCase())) {
      Log.warn("XMLEntityValidator disallowed XML external entity " + publicId + " : " + systemId);
      return new InputSource(new StringReader(""));
    }
    return new InputSource(systemId);
  }

  private static byte[] getBytes(final InputStream is) throws IOException {
    int n;
    final byte[] buffer = new byte[8192];
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

    while ((n = is.read(buffer, 0, buffer.length)) != -1) {
      baos.write(buffer, 0, n);
    }

    return baos.toByteArray();
  }

  private void debug(final String message, final String publicId, final String systemId) {
    if (fDebug.isTrue()) {
      Log.info(message + " \"" + publicId + "\" \"" + systemId + "\"");
    }
  }
}
