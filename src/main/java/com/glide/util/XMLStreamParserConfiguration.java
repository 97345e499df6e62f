/*
 * Defines named StAX parser setups as constants of an interface that extends Axiom's
 * StAXParserConfiguration. Each constant's configure sets the three standard XMLInputFactory
 * switches for entity replacement, DTD support and external entities, optionally installs an
 * XMLResolver, and calls the shared default method setWstxInputProperties to apply size and count
 * limits. Resolvers decide per external entity: returning an empty stream substitutes empty
 * content, while returning null lets the parser resolve the entity itself. toString gives each
 * constant a readable name.
 */
package com.glide.util;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.util.stax.dialect.StAXDialect;

/**
 * Extension of the StAXParserConfiguration from axiom.
 */
public interface XMLStreamParserConfiguration extends StAXParserConfiguration {
  /**
   * Woodstox-specific factory property names, followed by the glide properties that supply their
   * values.
   */
  String COM_CTC_WSTX_MAX_ENTITY_COUNT = "com.ctc.wstx.maxEntityCount";
  String COM_CTC_WSTX_MAX_ATTRIBUTE_SIZE = "com.ctc.wstx.maxAttributeSize";
  String GLIDE_XMLSTREAMPARSERCONFIG_MAX_ATTRIBUTE_SIZE = "glide.xmlstreamparserconfig.maxAttributeSize";
  String GLIDE_XMLSTREAMPARSERCONFIG_MAX_ENTITY_COUNT = "glide.xmlstreamparserconfig.maxEntityCount";

  /**
   * Configuration for a standalone application. Always disables all references to DTDs, 
   * external entities and replacing entitiy references.
   */
  public static final XMLStreamParserConfiguration SN_STANDALONE = new XMLStreamParserConfiguration() {

    // Returned by toString so the configuration can be identified in logs.
    private static final String CLASS_NAME = "SN_STANDALONE";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      // With DTD support off, entity references are not replaced, and external entities are
      // refused both by the switch and by the resolver below.
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      setWstxInputProperties(factory);

      // Any entity that still reaches the resolver is logged and replaced with empty content.
      factory.setXMLResolver(new XMLResolver() {
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) throws XMLStreamException {
          Log.warn("XMLStreamParserConfiguration disallowed XML external entity " + publicID + " : " + systemID);
          return new ByteArrayInputStream(new byte[0]);
        }
      });
      
      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Allows internal entities to be resolved but disallows external. Appropriate for
   * internally generated XML.
   */
  static final XMLStreamParserConfiguration SN_INTERNAL_ONLY = new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_INTERNAL_ONLY";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      // Internal entities declared in the DTD are expanded; external ones are switched off and, if
      // one still reaches the resolver, replaced with empty content.
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      setWstxInputProperties(factory);

      factory.setXMLResolver(new XMLResolver() {
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
            throws XMLStreamException {
          Log.warn("XMLStreamParserConfiguration disallowed XML external entity " + publicID + " : " + systemID);
          return new ByteArrayInputStream(new byte[0]);
        }
      });

      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Disallows internal entities to be resolved but allows external. Appropriate for
   * XML entity files that contain only external entity definitions. 
   */
  static final XMLStreamParserConfiguration SN_EXTERNAL_ONLY = new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_EXTERNAL_ONLY";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      // Entity references are reported rather than replaced while DTDs and external entities are
      // allowed; no resolver of its own is installed.
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);

      setWstxInputProperties(factory);

      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };
  
  /**
   * Disallows internal entities to be resolved but allows external. Appropriate for
   * XML entity files that contain only external entity definitions. External entities
   * are checked by XMLStreamResolver.
   */
  static final XMLStreamParserConfiguration SN_EXTERNAL_WHITELIST_ONLY = 
          new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_EXTERNAL_WHITELIST_ONLY";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);
      // Same switches as SN_EXTERNAL_ONLY, with XMLStreamResolver deciding each external entity.
      factory.setXMLResolver(new XMLStreamResolver());

      setWstxInputProperties(factory);

      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Allow DTDs and all external entities, logging each one resolved
   */
  static final XMLStreamParserConfiguration SN_ALLOW_ALL_ENTITIES = new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_ALLOW_ALL_ENTITIES";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);

      setWstxInputProperties(factory);
      
      factory.setXMLResolver(new XMLResolver() {
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
            throws XMLStreamException {
          // Every external entity is logged at info level and handed back to the parser by
          // returning null.
          Log.info("XMLStreamParserConfiguration allowed XML external entity " + publicID + " : " + systemID);
          return null;
        }
      });

      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Allow only the external entities that XMLEntityValidator accepts as public
   */
  static final XMLStreamParserConfiguration SN_ALLOW_PUBLIC_ENTITIES = new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_ALLOW_PUBLIC_ENTITIES";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);

      setWstxInputProperties(factory);
      factory.setXMLResolver(new XMLResolver() {
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
            throws XMLStreamException {
          // The system id is trimmed and lowercased before the check, e.g. " Foo.DTD " becomes
          // "foo.dtd"; a rejected entity resolves to empty content without a log line, an accepted
          // one returns null.
          if (!XMLEntityValidator.isPublicAllowed(publicID, systemID.trim().toLowerCase())) {
            return new ByteArrayInputStream(new byte[0]);
          }
          return null;
        }
      });
      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Allow DTDs and the external entities that XMLStreamResolver accepts
   */
  static final XMLStreamParserConfiguration SN_ALLOW_ALL_WHITELIST_ENTITIES = new XMLStreamParserConfiguration() {

    private static final String CLASS_NAME = "SN_ALLOW_ALL_WHITELIST_ENTITIES";

    public XMLInputFactory configure(XMLInputFactory factory, StAXDialect dialect) {
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);
      // Same switches as SN_ALLOW_PUBLIC_ENTITIES, but XMLStreamResolver makes the decision and
      // logs each rejection.
      factory.setXMLResolver(new XMLStreamResolver());

      setWstxInputProperties(factory);

      return factory;
    }

    @Override
    public String toString() {
      return CLASS_NAME;
    }
  };

  /**
   * Each limit is set only if the factory recognizes the property name, so factories from other
   * StAX implementations are left alone. An unset glide property gives Integer.MAX_VALUE, so
   * without configuration the limits are effectively unbounded.
   */
  default void setWstxInputProperties(XMLInputFactory factory) {
    if (factory.isPropertySupported(COM_CTC_WSTX_MAX_ATTRIBUTE_SIZE)) {
      factory.setProperty(COM_CTC_WSTX_MAX_ATTRIBUTE_SIZE,
        GlideProperties.getInt(GLIDE_XMLSTREAMPARSERCONFIG_MAX_ATTRIBUTE_SIZE, Integer.MAX_VALUE)
      );
    }
    if (factory.isPropertySupported(COM_CTC_WSTX_MAX_ENTITY_COUNT)) {
      factory.setProperty(COM_CTC_WSTX_MAX_ENTITY_COUNT,
        GlideProperties.getInt(GLIDE_XMLSTREAMPARSERCONFIG_MAX_ENTITY_COUNT, Integer.MAX_VALUE)
      );
    }
  }
}
