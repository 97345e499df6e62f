/*
 * Wraps one Axiom-backed DOM document for building, parsing and querying XML. Each constructor
 * first picks a parser configuration from three glide properties, then creates, parses or loads
 * fDocument through the shared SNXPathNavigator. Building relies on fCurrentElement as a cursor:
 * when no element is current, a created element becomes current and, in an empty document, the
 * root, and setCurrent and pop move that cursor. Queries use XPath: selectFirstNode compiles and
 * caches an SNXPath that selectNextNode keeps iterating, while selectSingleNode compiles a fresh
 * one per call. fDocumentElement caches the root and is cleared whenever parse, load or
 * newDocument replaces fDocument.
 */
package com.glide.util;

import com.draritra.xpath.SNXPath;
import com.draritra.xpath.SNXPathNavigator;

import java.io.File;
import java.io.InputStream;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.jaxen.UnresolvableException;
import org.jaxen.saxpath.SAXPathException;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An IXMLDocument backed by an Axiom document and navigated with SNXPath.
 * The parser's entity handling is chosen from glide properties.
 */
public class XMLStreamDocument implements IXMLDocument {
 
  /**
   * Null after a failed parse or load; isValid reports that case to callers.
   */
  protected Document fDocument;
  /**
   * Insertion point for createElement, createComment and setAttribute; stays null until the first
   * element is created or setCurrent is called.
   */
  private Element fCurrentElement;
  /**
   * Filled lazily by getDocumentElement and reset to null by parse, load and newDocument so a
   * replaced document is never answered with its old root.
   */
  private Element fDocumentElement;
  private SNXPathNavigator fNavigator = new SNXPathNavigator(); 
  /**
   * Compiled expression cached by getSNXPath together with its source text in fXPathExpr, so
   * repeated selectFirstNode calls with the same text reuse it and selectNextNode continues its
   * iteration.
   */
  private SNXPath fSNXPath;
  private String fXPathExpr;
  /**
   * Discard mode applied to every compiled SNXPath; kept here so a newly compiled expression gets
   * the same setting.
   */
  private boolean fXPathDiscard;
  /**
   * Read only by selectFirstNode.
   */
  private boolean fNamespaceAware;
  private static final String ALLOW_ENTITY_RESOLUTION = "glide.stax.allow_entity_resolution";
  private static final String STAX_WHITELIST_ENABLED = "glide.stax.whitelist_enabled";

  // glide.stax.allow_entity_resolution switches XML entity resolution off when false.
  private static final GlideProperty fAllowEntityResolution = 
    new GlideProperty(ALLOW_ENTITY_RESOLUTION, true);

  // flag to determine if whitelist is in use.  default is false
  private static final GlideProperty fWhitelistEnabled = 
    new GlideProperty(STAX_WHITELIST_ENABLED, false);

  // flag to allow all external entities when no whitelist is in use.  default is false
  private static final GlideProperty fAllowSystemEntities = 
    new GlideProperty("glide.stax.allow_system_entities", false);

  /**
   * Constructor
   */
  public XMLStreamDocument() {
    // The configuration is chosen before the navigator creates any document.
    setParserConfiguration();
    fDocument = fNavigator.newDocument();
  }
  
  /**
   * Constructor
   */
  public XMLStreamDocument(String rootName) {
    // Delegating sets the parser configuration and an empty document; a nil root name leaves the
    // document without a root, so isValid is false until an element is created.
    this();
    if (!StringUtil.nil(rootName))
      createElement(rootName);
  }
  
  /**
   * Constructor
   * @param file
   */
  public XMLStreamDocument(File file) {
    // Unlike the other constructors this does not create an empty document first, so if load fails
    // fDocument stays null.
    setParserConfiguration();
    load(file);
  }
  
  /**
   * Constructor
   * @param is
   */
  public XMLStreamDocument(InputStream is) {
    try {
      setParserConfiguration();
      fDocument = fNavigator.getDocument(is);
    } catch (Exception e) {
      // Any failure reading the stream is logged and rethrown as IllegalArgumentException, so the
      // constructor never returns an object without a document.
      Log.warn(e);
      throw new IllegalArgumentException("Invalid stream passed to XMLStreamDocument constructor");
    }
  }

  /**
   * Set parser configuration based on dynamic properties
   */
  private void setParserConfiguration(){

    // Entity resolution switched off wins over everything and gives SN_STANDALONE; otherwise the
    // whitelist flag is checked before the system-entities flag. With the defaults true, false,
    // false the result is SN_ALLOW_PUBLIC_ENTITIES.
    if (fAllowEntityResolution.isTrue()){
      if (fWhitelistEnabled.isTrue())
        fNavigator.setParserConfiguration(XMLStreamParserConfiguration.SN_ALLOW_ALL_WHITELIST_ENTITIES);
      else if (fAllowSystemEntities.isTrue())
        fNavigator.setParserConfiguration(XMLStreamParserConfiguration.SN_ALLOW_ALL_ENTITIES);
      else
        fNavigator.setParserConfiguration(XMLStreamParserConfiguration.SN_ALLOW_PUBLIC_ENTITIES);
    }
    else
      fNavigator.setParserConfiguration(XMLStreamParserConfiguration.SN_STANDALONE);
  }

  public void close() {
      // Passing false closes the Axiom document without first building the rest of its input.
      if (fDocument != null)
        ((OMDocument)fDocument).close(false);
  }
  
  /**
   * Creates an element with the given name/value pair
   * It is appended to the current element
   */
  public Element createElement(String name, String value) {
    
    Element e = createElement(name);
    if (value != null) {
      // Invalid characters are stripped only from the text value; the element name is passed
      // through unchanged.
      value = XMLUtil.removeInvalidChars(value);
      Text tn = fDocument.createTextNode(value);
      e.appendChild(tn);
    }
    return e;
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#createCDATAElement(java.lang.String, java.lang.String)
   */
  public Element createCDATAElement(String name, String value) {
    Element e = createElement(name);
    if (value != null) {
      // The CDATA content is not passed through removeInvalidChars, unlike the text in
      // createElement(name, value).
      Text tn = fDocument.createCDATASection(value);
      e.appendChild(tn);
    }
    return e;
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#newDocument(java.lang.String)
   */
  public void newDocument(String name) {
    // The cursor and the cached root are both cleared so the new element becomes the root and the
    // current element.
    fDocument = fNavigator.newDocument();
    fCurrentElement = null;
    fDocumentElement = null;
    createElement(name);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#setDocument(java.lang.String)
   */
  public void setDocument(String document) {
    parse(document);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#createElement(java.lang.String)
   */
  public Element createElement(String name) {
     // The new element goes under the current element but does not become current; with no current
     // element, setCurrent makes it current. Example: after new XMLStreamDocument("a"),
     // createElement("b") makes b a child of a while a stays current.
     Element e = fDocument.createElement(name);
     if (fCurrentElement != null)
       fCurrentElement.appendChild(e);
     else
       setCurrent(e);
     return e;
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#createComment(java.lang.String)
   */
  public Comment createComment(String msg) {
     Comment e = fDocument.createComment(msg);
     // With no current element the comment is returned but left unattached.
     if (fCurrentElement != null)
       fCurrentElement.appendChild(e);
     return e;
  }


  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#setCurrent(org.w3c.dom.Element)
   */
  public void setCurrent(Element e) {
    // Null is ignored, so the cursor keeps its previous position.
    if (e == null)
      return;
    fCurrentElement = e;
    // Only an element set while the document has no root is attached as the root; later calls just
    // move the cursor.
    if (fDocument.getDocumentElement() == null)
      fDocument.appendChild(e);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#pop()
   */
  public void pop() {
     // Moves the cursor one level up after a setCurrent into a child; the parent node is cast to
     // Element.
     fCurrentElement = (Element) fCurrentElement.getParentNode();
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#toIndentedString()
   */
  public String toIndentedString() {
     return XMLUtil.toIndentedString(fDocument);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#toString()
   */
  public String toString() {
    return XMLUtil.toString(fDocument);
    
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#setAttribute(java.lang.String, java.lang.String)
   */
  public void setAttribute(String name, String value) {
    // Applies to the current element, so one must exist; the value is stripped of invalid
    // characters first.
    value = XMLUtil.removeInvalidChars(value);
    fCurrentElement.setAttribute(name, value);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#setText(org.w3c.dom.Element, java.lang.String)
   */
  public void setText(Element e, String text) {
     // Only Axiom elements are changed; any other Element is left as it is.
     if (e instanceof OMElement)
       ((OMElement) e).setText(text);
  }
  
  /**
   * Reads the Document from the string, returning it to the caller.
   * If parsing fails, no Document is held and null is returned.
   * @param xml
   * @return
   */
  private Document parseString(String xml) {
    try {
      fDocument = fNavigator.getDocument(StringInputStream.get(xml));
    } catch (Exception e) {
      // On failure the exception is logged and fDocument is nulled, so the caller sees null rather
      // than the previous document.
      Log.warn(e);
      fDocument = null;
    }
    return fDocument;
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#parse(java.lang.String)
   */
  public boolean parse(String xml) {
    // The cached root is cleared first so isValid reads it from the new document. A nil string
    // yields a new empty document with no root, so parse returns false; malformed XML leaves
    // fDocument null and also returns false.
    fDocumentElement = null;
    if (!StringUtil.nil(xml))
      fDocument = parseString(xml);
    else
      fDocument = fNavigator.newDocument();
    
    return isValid();
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#load(java.io.File)
   */
  public void load(File f) {
    // Cleared so the root is read again from the loaded file.
    fDocumentElement = null;
    try {
      fDocument = fNavigator.getDocument(f);
    } catch (Exception e) {
      Log.warn(e);
      fDocument = null;
    }
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#isValid()
   */
  public boolean isValid() {
    // Requires both a document and a root element; calling getDocumentElement fills the root cache
    // as a side effect.
    return (fDocument != null && getDocumentElement() != null);
  }
  
  /**
   * Set up the fSNXPath instance variable
   * @param xpath
   */
  private void getSNXPath(String xpath) {
    try {
        if (fNavigator == null)
          fNavigator = new SNXPathNavigator((OMDocument) fDocument);

        // Recompiles only when nothing is cached or the text differs; fSNXPath is nulled first so
        // a failed compile leaves it null instead of holding the old expression, which
        // selectFirstNode treats as no result.
        if (fSNXPath == null || !xpath.equals(fXPathExpr)) {
          fSNXPath = null;
          fSNXPath = (SNXPath) (Object) fNavigator.getXPath(xpath);
          fXPathExpr = xpath;
        }

        // Reapplied on every call, a cache hit included, so the current discard setting always
        // takes effect.
        fSNXPath.setDiscard(fXPathDiscard);
    }   
    catch (Exception e) {
      // Failures are logged, not thrown; callers check fSNXPath for null.
      Log.error(e);
    }
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#selectFirstNode(java.lang.String)
   */
  public Node selectFirstNode(String xpath) {
    return selectFirstNode(fDocument, xpath);
  }

  /**
   * Get first node under this node
   * @param fromNode
   * @param xpath
   * @return
   */
  public Node selectFirstNode(Node fromNode, String xpath) {
    // Returns null without compiling when the document has no root.
    if (!isValid()) {
      Log.warn("selectFirstNode called with null document");
      return null;
    }
    Node answer = null;
    
    try {
      getSNXPath(xpath);
      if (fSNXPath == null)
        return answer;
      // Namespace awareness is set on the shared compiled expression right before each first-node
      // query.
      fSNXPath.setNamespaceAware(fNamespaceAware);
      return (Node) fSNXPath.selectFirstNode(fromNode);
    } catch (Exception e) {
      Log.error(e);
    }
    return answer;
  }
  
  /**
   * Continues the last selectFirstNode query without releasing any node.
   */
  public Node selectNextNode() {
    return selectNextNode(null);
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#selectNextNode(org.w3c.dom.Node)
   */
  public Node selectNextNode(Node prev) {

        if (!isValid()) {
            Log.warn("selectNextNode called with null document");
            return null;
        }

        // selectFirstNode must have compiled an expression before this can iterate.
        if (fSNXPath == null) {
            Log.warn("selectNextNode called with no prior call to selectFirstNode");
            return null;
        }
       
        Node answer = null;
        
        try {
      // The next node is fetched before the previous one is released, so the iteration has already
      // moved past the node being discarded.
      answer = (Node)fSNXPath.selectNextNode();
      if (prev != null)
        releaseNode(prev);
    } catch (SAXPathException e) {
           Log.error(e);
    }
    return answer;
  }

  /**
   * Releases a node
   */
  public void releaseNode(Node n) {
    // Non-Axiom nodes are ignored; an Axiom node is discarded and should not be used afterwards.
    if (n instanceof OMNode) {
      ((OMNode)n).discard();
    }
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#selectSingleNodeText(java.lang.String)
   */
  public String selectSingleNodeText(String xpath) {
    Node node = selectSingleNode(xpath);
    // Text comes back only for Axiom elements; no match, or a match such as an attribute, gives
    // null.
    return (node instanceof OMElement ? (((OMElement) node).getText()) : null);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#selectSingleNode(java.lang.String)
   */
  public Node selectSingleNode(String xpath) {
     return selectSingleNode(fDocument, xpath);
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#selectSingleNode(org.w3c.dom.Node, java.lang.String)
   */
  public Node selectSingleNode(Node fromNode, String xpath) {

    Node answer = null;

    if (!isValid()) {
      Log.warn("selectSingleNode called with null document");
      return null;
    }

    try {
      // A fresh SNXPath per call, so this neither uses nor disturbs the cached expression that
      // selectNextNode iterates.
      SNXPath gxp = new SNXPath(xpath);
      // Discard is switched off for the lookup and set back afterwards; setDiscard also pushes
      // each change to the cached SNXPath.
      boolean discard = getDiscard(); 
      setDiscard(false);
      answer = (Node) gxp.selectSingleNode(fromNode);
      setDiscard(discard);
    } catch (UnresolvableException e) {
      Log.warn(e);
    } catch (SAXPathException e) {
      Log.error(e);
    }
    return answer;
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getDocument()
   */
  public Document getDocument() {
      return fDocument;
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getDocumentElement()
   */
  public Element getDocumentElement() {
    // Read once and reused until fDocument is replaced; an exception is logged and leaves the
    // cache null.
    if (fDocumentElement == null)
      try {
        fDocumentElement = fDocument.getDocumentElement();
      }
      catch(Exception e) {
        Log.error(e);
      }
    return fDocumentElement;
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#writeFile(java.lang.String)
   */
  public void writeFile(String file) {
      XMLUtil.writeFile(fDocument, file);
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getElementByTagName(java.lang.String)
   */
  public Element getElementByTagName(String tagName) { 
      // The tag name becomes a descendant search, e.g. "item" becomes "//item" and yields the
      // first item element in document order; the match is cast to Element.
      tagName = "//" + tagName;
      return (Element) selectSingleNode(tagName);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getElementValueByTagName(java.lang.String)
   */
  public String getElementValueByTagName(String tagName) { 
      Element e = getElementByTagName(tagName);
      // Null when nothing matches or the match is not an Axiom element.
      return (e instanceof OMElement ? ((OMElement)e).getText() : null);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getChildTextByTagName(org.w3c.dom.Element, java.lang.String)
   */
  public String getChildTextByTagName(Element parent, String tagName) {
    // tagName is evaluated as an XPath relative to parent, so a plain name selects a direct child.
    Element e = (Element) selectSingleNode(parent,tagName);
    return (e instanceof OMElement ? ((OMElement)e).getText() : null);
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#getCurrentElement()
   */
  public Element getCurrentElement() {
    return fCurrentElement;
  }
  
  /**
   * Will discard existing nodes if true. Default is false
   * @param discard
   */
  public void setDiscard(boolean discard) {
    // Stored for future compiles and pushed to the cached expression if one exists.
    fXPathDiscard = discard;
    if (fSNXPath != null)
      fSNXPath.setDiscard(discard);
  }
  
  public boolean getDiscard() {
    return fXPathDiscard;
  }

  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#setNamespaceAware(boolean)
   */
  public void setNamespaceAware(boolean nsAware) {
    // Only selectFirstNode reads this; selectSingleNode and the tag-name lookups do not apply it.
    fNamespaceAware = nsAware;
  }
  
  /* (non-Javadoc)
   * @see com.glide.util.IXMLDocument#isNamespaceAware()
   */
  public boolean isNamespaceAware() {
    return fNamespaceAware;
  }

}
