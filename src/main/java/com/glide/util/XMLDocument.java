package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.apache.xpath.domapi.XPathStylesheetDOM3Exception;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Scripts see this class as GlideXMLDocument.
 */
@GlideScriptable(name = "GlideXMLDocument")
public class XMLDocument implements IXMLDocument {

	// <xsi:nil> attribute management
	public static final String XML_INSTANCE_NS_PREFIX = "xsi";
	public static final String XML_NIL_ATTRIBUTE = "nil";
	public static final String XML_NIL_ATTRIBUTE_TRUE = "true";

	/**
	 * When this property is unset it reads as true, so null values become xsi:nil elements.
	 */
	public static final String ENABLE_EXPLICIT_NULL_ELEMENT = "glide.com.enable.explicit.null.element";

	boolean fStripInvalidChars; 
	
	protected Document fDocument;
	
	private Element fCurrentElement;

	private CachedXPathAPI fXP;
	private boolean fNamespaceAware;

	private NodeList fNodeList;
	
	private int fCurrentItem;

	// ============================================================================
	// Public methods
	// ============================================================================

	/**
	 * Default constructor - Instantiates a writable XMLDocument from scratch.
	 */
	@GlideScriptable
	public XMLDocument() {
		// The document starts with no root. The first element created becomes both the root and
		// the current element.
		fDocument = XMLUtil.newDocument();
	}

  /**
   * Constructs an XMLDocument around an existing XML {@link Document}
   * @param d an existing XML document.
   */
	@GlideScriptable
	public XMLDocument(Document d) {
		fDocument = d;
	}

	/**
	 * Instantiates a writable XMLDocument from scratch. The top level element is set to the given rootName.
	 * 
   * @param rootName the name of the top level element.  Null or empty strings are ignored.
   */
	@GlideScriptable
	public XMLDocument(String rootName) {
		this();

		if (StringUtil.nil(rootName))
			return;

		createElement(rootName);
	}

	@GlideScriptable
	public XMLDocument(File file) {
		// After loading, no element is current. Call setCurrent before createElement so new
		// elements attach under an existing node.
		load(file);
	}

	/**
	 * Creates an Element and its corresponding text value.  If the value is
	 * null, then instead of a text value the element is marked as an nil element
	 * 
   * @param name the name of the element
   * @param value the text value of the element.
	 * 
   * @return the created element
   */
	@GlideScriptable
	public Element createElement(String name, String value) {
		Element e = createElement(name);
		// An empty string still produces an empty text node; only null takes the nil branch. With
		// the property off, null leaves a bare element.
		if (value != null) {
			if (fStripInvalidChars)
				value = XMLUtil.stripNonValidXMLCharacters(value);

			Text tn = fDocument.createTextNode(value);
			e.appendChild(tn);
		} else if (GlideProperties.getBoolean(ENABLE_EXPLICIT_NULL_ELEMENT, true))
			e.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", XML_INSTANCE_NS_PREFIX + ":" + XML_NIL_ATTRIBUTE, XML_NIL_ATTRIBUTE_TRUE);
		return e;
	}

	@GlideScriptable
	public Element createCDATAElement(String name, String value) {
		Element e = createElement(name);
		// Unlike createElement(name, value), null here adds no nil marker, and the value is not
		// stripped of invalid characters.
		if (value != null) {
			Text tn = fDocument.createCDATASection(value);
			e.appendChild(tn);
		}
		return e;
	}
	
	public void newDocument(String name) {
	  fDocument = XMLUtil.newDocument();
	  fCurrentElement = null;
	  createElement(name);
	}

  /**
   * Creates an Element, and also makes the element the current element.  This
   * method assumes that if {@link #getDocument()} is called that the first element created 
   * will be the document element.
   * 
   * @param name The Tag of the element to be created
   * @return the created element
   */
	@GlideScriptable
	public Element createElement(String name) {
		// New elements are appended under the current element but do not become current. Only the
		// very first element does, so use setCurrent to descend and pop to climb.
		Element e = fDocument.createElement(name);
		if (fCurrentElement != null)
			fCurrentElement.appendChild(e);
		else
			setCurrent(e);
		return e;
	}

	/**
	 * Creates a comment into the appropriate place in tree.
	 * 
	 */
	@GlideScriptable
	public Comment createComment(String msg){
		Comment e = fDocument.createComment(msg);
		// With no current element the comment is created but never attached to the tree.
		if (fCurrentElement != null)
			fCurrentElement.appendChild(e);
		return e;
	}

	/**
	 * Set internal pointer to an existing element so that insertions work
	 * properly. This is useful when editing an existing XML document that you
	 * just loaded, for example.
	 * 
	 * If {@link #getDocument()} would be called and this document had not yet
	 * been assigned a document element, this document element also makes the
	 * supplied element the document element.
	 */
	@GlideScriptable
	public void setCurrent(Element e) {
		if (e == null)
			return;
		
		fCurrentElement = e;

		// Only the first element passed here becomes the document element; later calls just move
		// the pointer.
		if(fDocument.getDocumentElement() == null) {
			fDocument.appendChild(e);
		}
		
		
	}

	/**
	 * Steps current element up one level.
	 */
	@GlideScriptable
	public void pop() {
		// There must be a current element, and it must not be the document element, whose parent
		// is the Document and fails the cast.
		fCurrentElement = (Element) fCurrentElement.getParentNode();
	}

	/**
	 * @return String representation of the XML
	 */
	
	@GlideScriptable
	public String toIndentedString() {
		return XMLUtil.toIndentedString(fDocument);
	}

	@GlideScriptable
	public String toString() {
		return XMLUtil.toString(fDocument);
	}

	@GlideScriptable
	public void setNamespaceAware(boolean nsAware) {
		// Affects only later parse and setDocument(String) calls, not the document already held.
		fNamespaceAware = nsAware;
	}

	@GlideScriptable
	public boolean isNamespaceAware() {
		return fNamespaceAware;
	}

	/**
	 * Simply sets an attribute to the current element.
	 */
	@GlideScriptable
	public void setAttribute(String name, String value) {
		if (fStripInvalidChars)
			value = XMLUtil.stripNonValidXMLCharacters(value);
		fCurrentElement.setAttribute(name, value);
	}

	@GlideScriptable
	public void setText(Element e, String text) {
		XMLUtil.setText(e, text);
	}
	@GlideScriptable
	public void setDocument(Document document) {
		fDocument = document;
	}

	@GlideScriptable
	public void setDocument(String document) {
		fDocument = XMLUtil.parse(document, fNamespaceAware);
	}

	@GlideScriptable
	public boolean parse(String xml) {
		// A null or empty string yields a fresh empty document, so isValid returns true.
		if (!StringUtil.nil(xml))
			fDocument = XMLUtil.parse(xml, fNamespaceAware);
		else
			fDocument = XMLUtil.newDocument();
		return isValid();
	}

	public void load(File f) {
		fDocument = XMLUtil.load(f);
	}

	@GlideScriptable
	public boolean isValid() {
		return fDocument != null;
	}

	@GlideScriptable
	public NodeList selectNodes(String xpath) {
		// Returns null rather than an empty list, both when there is no document and after an
		// XPath error.
		if (!isValid()) {
			Log.warn("selectNodes called with null document");
			return null;
		}

		NodeList answer = null;
		try{
			answer = getXPathAPI().selectNodeList(fDocument, xpath);
		}catch(TransformerException e){
			Log.error(e);
		}
		return answer;
	}

	@GlideScriptable
	public Node selectSingleNode(String xpath) {
		if (!isValid()) {
			Log.warn("selectSingleNode called with null document");
			return null;
		}

		Node answer = null;
		
		// DOM3 XPath errors are logged as warnings and other transform errors as errors; both
		// return null.
		try{
			answer = getXPathAPI().selectSingleNode(fDocument, xpath);
		}catch(XPathStylesheetDOM3Exception e){
			Log.warn("XMLDocument.selectSingleNode", e);
		}catch(TransformerException te){
			Log.error(te);
		}
		
		return answer;
	}

	@GlideScriptable
	public Node selectSingleNode(Node currentNode, String xpath) {

		// Unlike the single-argument form, this does not check for a document and searches from
		// currentNode directly.
		Node answer = null;
		try{
		answer = getXPathAPI().selectSingleNode(currentNode, xpath);
		}catch(TransformerException e){
			Log.error(e);
		}
		return answer;
	}

	private CachedXPathAPI getXPathAPI() {
		// Created on the first XPath call and reused for the life of this object.
		if (fXP == null) 
			fXP = new CachedXPathAPI();
		
		return fXP;
	}

	/**
	 * Short hand method for selectSingleNode(xpath).getAllText().
	 */
	@GlideScriptable
	public String selectSingleNodeText(String xpath) {
		if (!isValid()) {
			Log.warn("selectSingleNodeText called with null document");
			return null;
		}

		Node node = selectSingleNode(xpath);
		if (node == null) 
			return null;
		
		return XMLUtil.getAllText(node);
	}

	@GlideScriptable
	public Element importElement(Element e) {
		// The deep copy belongs to this document but is not attached; the caller must append it.
		return (Element) fDocument.importNode(e, true);
	}

	@GlideScriptable
	public Element importElementToParent(Element e, Element parent) {
		// parent must belong to this document to accept the imported copy.
		Element newEl = (Element) fDocument.importNode(e, true);
		parent.appendChild(newEl);
		return newEl;
	}

	@GlideScriptable
	public Document getDocument() {
		return fDocument;
	}

	@GlideScriptable
	public Element getDocumentElement() {
		return fDocument.getDocumentElement();
	}

	public void writeFile(String file) {
		XMLUtil.writeFile(fDocument, file);
	}

	/**
	 * Leniently retrieves the text associated withan element, by tagname
	 * 
	 * @param parent
	 *            The Parent element
	 * @param tagName
	 *            The element containing the text of interest
	 * @return The text associated with the element
	 */
	@GlideScriptable
	public String getChildTextByTagName(Element parent, String tagName) {
		return XMLUtil.getChildTextByTagName(parent, tagName);
	}

	/**
	 * Traverses an entire document retrieving the first matching element.
	 */
	@GlideScriptable
	public Element getElementByTagName(String tagName) {
		return XMLUtil.getElementByTagName(fDocument, tagName);
	}

	/**
	 * Traverses an entire document retrieving the first matching element,
	 * returning the text associated with it.
	 */
	@GlideScriptable
	public String getElementValueByTagName(String tagName) {
		return XMLUtil.getElementValueByTagName(fDocument, tagName);
	}

	/**
	 * Selects the first node matching a given XPath
	 * 
	 * @param xpath
	 *            the XPath expression to select
	 * @return the first node that matched the XPath
	 */
	public Node selectFirstNode(String xpath) {
		fNodeList = XMLUtil.selectNodes(getDocument(), xpath);
		
		// Item 0 is returned now, so selectNextNode resumes at index 1. An empty selection returns
		// null, since NodeList.item is out of range.
		fCurrentItem = 1;
		return fNodeList.item(0);
	}
	
	/**
	 * Returns the next node in the selection based on the current node and XPath provided in {@link #selectFirstNode(String)}.
	 * @param prev the node from which the next node is desired.  <i>(Ignored)</i>
	 * @return the next node in the selection or null if there are no more
	 */
	public Node selectNextNode(Node prev) {
		// prev is ignored and the position is shared, so selectFirstNode must be called first, and
		// calling it again restarts the walk.
		if (fCurrentItem < fNodeList.getLength()) {
			return fNodeList.item(fCurrentItem++);
		}else {
			return null; // no more nodes
		}
	}

	public Element getCurrentElement() {
		return fCurrentElement;
	}
	
	public void setStripInvalidChars(boolean b) {
	  fStripInvalidChars = b;
	}
}
