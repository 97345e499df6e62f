/*
 * Builds, parses, serializes and walks W3C DOM trees through static calls. Every parse creates a
 * fresh builder through newBuilder, so no parser state is shared between calls. String and stream
 * input is parsed without namespace awareness, while load and newDocument use namespace-aware
 * builders. The string forms of a document differ only in the declaration and indent properties
 * they hand to XMLUtilTransform, and the lookup helpers give null or an empty list for a null
 * parent instead of failing.
 */
package com.glide.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers over W3C DOM documents: create, parse, serialize, query (XPath) and walk.
 * Nothing here throws a checked exception: a parse failure is logged and gives null.
 */
public class XMLUtil {

	private static final String XHTML_DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
			+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";

	/**
	 * Every parse in this class goes through a builder from here, so the entity resolver set below
	 * applies to load, parse and isValidHTML alike.
	 */
	private static DocumentBuilder newBuilder(boolean namespaceAware) throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(namespaceAware);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setEntityResolver(new CachingXMLEntityResolver());
		b.setErrorHandler(null);
		return b;
	}

	public static Document newDocument() {
		try {
			return newBuilder(true).newDocument();
		} catch (ParserConfigurationException e) {
			Log.error(e);
			return null;
		}
	}

	public static Document newDocument(String rootName) {
		Document d = newDocument();
		d.appendChild(d.createElement(rootName));
		return d;
	}

	/**
	 * A new document whose root is a deep copy of root.
	 */
	public static Document newDocument(Element root) {
		Document d = newDocument();
		// importNode is required because a node owned by another document cannot be appended
		// directly; the source element stays in its own document.
		d.appendChild(d.importNode(root, true));
		return d;
	}

	public static Document parse(String xml) {
		return parse(xml, false);
	}

	public static Document parse(String xml, boolean namespaceAware) {
		if (xml == null)
			return null;
		return parse(new InputSource(new StringReader(xml)), namespaceAware);
	}

	public static Document parse(InputStream in) {
		return parse(new InputSource(in), false);
	}

	public static Document load(File f) {
		if (f == null || !f.exists())
			return null;
		// The file's URI becomes the system id, so relative DTD or entity references in the file
		// resolve against its location; a missing file gives null without any parse attempt.
		return parse(new InputSource(f.toURI().toString()), true);
	}

	/**
	 * Every failure here, including I/O and configuration errors, is logged as a warning with its
	 * message and turned into null, so callers must check the result.
	 */
	private static Document parse(InputSource source, boolean namespaceAware) {
		try {
			return newBuilder(namespaceAware).parse(source);
		} catch (Exception e) {
			Log.warn("XML parse failed: " + e.getMessage());
			return null;
		}
	}

	public static String toString(Document d) {
		return new XMLUtilTransform(d).getString();
	}

	/**
	 * The text of one element; with omitDeclaration, without the XML declaration.
	 */
	public static String toString(Element e, boolean omitDeclaration) {
		return write(newDocument(e), omitDeclaration ? "yes" : "no", "no");
	}

	public static String toIndentedString(Document d) {
		return write(d, "no", "yes");
	}

	/**
	 * The text of the document without the XML declaration.
	 */
	public static String toFragmentString(Document d) {
		return write(d, "yes", "no");
	}

	/**
	 * Keys and values are matched by position: declaration omitted or not, indenting on or off,
	 * and an indent width of 2 read by Xalan-based transformers. For example, toIndentedString
	 * passes "no", "yes" and gets a declaration with two-space nesting.
	 */
	private static String write(Document d, String omitDeclaration, String indent) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeStream(d, os, new String[] { OutputKeys.OMIT_XML_DECLARATION, OutputKeys.INDENT,
				"{http://xml.apache.org/xalan}indent-amount" }, new String[] { omitDeclaration, indent, "2" });
		try {
			return os.toString("UTF-8");
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}

	public static void writeFile(Document d, String path) {
		try (OutputStream os = new FileOutputStream(path)) {
			writeStream(d, os);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public static void writeStream(Document d, OutputStream os) {
		new XMLUtilTransform(d).write(os);
	}

	public static void writeStream(Document d, OutputStream os, String[] keys, String[] values) {
		XMLUtilTransform t = new XMLUtilTransform(d);
		t.setOutputProperties(keys, values);
		t.write(os);
	}

	public static NodeList selectNodes(Node n, String xpath) {
		return XPathUtil.selectNodes(n, xpath);
	}

	public static Node selectSingleNode(Node n, String xpath) {
		return XPathUtil.selectSingleNode(n, xpath);
	}

	public static String getText(Element e) {
		return e == null ? null : e.getTextContent();
	}

	/**
	 * The text of the first node matching xpath, or null when none does.
	 */
	public static String getText(Document d, String xpath) {
		Node n = selectSingleNode(d, xpath);
		return n == null ? null : n.getTextContent();
	}

	/**
	 * All text below n, concatenated.
	 */
	public static String getAllText(Node n) {
		if (n == null)
			return null;
		StringBuilder sb = new StringBuilder();
		appendText(n, sb);
		return sb.toString();
	}

	/**
	 * Depth-first over children in document order, so nested text lands where it appears: for
	 * <a>x<b>y</b>z</a> the result is "xyz". Comments have no children and add nothing.
	 */
	private static void appendText(Node n, StringBuilder sb) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(c.getNodeValue());
			else
				appendText(c, sb);
		}
	}

	/**
	 * Replaces the children of e by one text node.
	 */
	public static void setText(Element e, String text) {
		while (e.getFirstChild() != null)
			e.removeChild(e.getFirstChild());
		if (text != null)
			e.appendChild(e.getOwnerDocument().createTextNode(text));
	}

	/**
	 * The first element named tag below parent (at any depth), or null.
	 */
	public static Element getElementByTagName(Node parent, String tag) {
		if (parent == null)
			return null;
		// getElementsByTagName searches all descendants in document order, so item(0) is the first
		// match of a depth-first walk; any parent that is not a Document is cast to Element.
		NodeList l = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
				: ((Element) parent).getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	public static String getElementValueByTagName(Document d, String tag) {
		return getText(getElementByTagName(d, tag));
	}

	/**
	 * The first direct child element of parent named tag, or null.
	 */
	public static Element getChildByTagName(Element parent, String tag) {
		if (parent == null)
			return null;
		// Only direct children are checked, unlike getElementByTagName; getNodeName is the
		// qualified name, so a prefixed tag such as "ns:item" must be given with its prefix.
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && tag.equals(c.getNodeName()))
				return (Element) c;
		return null;
	}

	public static ArrayList<Node> getChildrenByTagName(Element parent, String tag) {
		ArrayList<Node> answer = new ArrayList<Node>();
		if (parent == null)
			return answer;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && tag.equals(c.getNodeName()))
				answer.add(c);
		return answer;
	}

	/**
	 * The text of the first direct child named tag; null when there is none.
	 */
	public static String getChildTextByTagName(Element parent, String tag) {
		return getText(getChildByTagName(parent, tag));
	}

	public static Element getFirstChildElement(Element parent) {
		if (parent == null)
			return null;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return (Element) c;
		return null;
	}

	/**
	 * Iterates over the direct child elements of parent.
	 */
	public static XMLElementIterator childElementIterator(Element parent) {
		return new XMLElementIterator() {
			// The next element is found ahead of time, so hasNext is a null check; a null parent
			// makes the iterator empty from the start, and next returns null once exhausted.
			private Node fNext = first(parent == null ? null : parent.getFirstChild());

			private Node first(Node n) {
				while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
					n = n.getNextSibling();
				return n;
			}

			@Override
			public boolean hasNext() {
				return fNext != null;
			}

			@Override
			public Element next() {
				Element e = (Element) fNext;
				if (e != null)
					fNext = first(e.getNextSibling());
				return e;
			}
		};
	}

	/**
	 * Appends &lt;name&gt;value&lt;/name&gt; to parent and returns it.
	 */
	public static Element createTextElement(Element parent, String name, String value) {
		Element e = newElement(parent, name);
		if (value != null)
			e.appendChild(parent.getOwnerDocument().createTextNode(value));
		return e;
	}

	public static Element newElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * s without the characters XML 1.0 does not allow.
	 */
	public static String removeInvalidChars(String s) {
		if (s == null)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++) {
			// codePointAt joins a surrogate pair into one code point; a lone surrogate comes back
			// as its own value, which lies outside the allowed ranges and is dropped.
			int c = s.codePointAt(i);
			boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| (c >= 0x10000 && c <= 0x10FFFF);
			if (!valid && sb == null)
				sb = new StringBuilder(s.substring(0, i));
			if (valid && sb != null)
				sb.appendCodePoint(c);
			// A supplementary code point spans two chars, so this extra increment skips its low
			// surrogate.
			if (c >= 0x10000)
				i++;
		}
		return sb == null ? s : sb.toString();
	}

	public static String stripNonValidXMLCharacters(String s) {
		return removeInvalidChars(s);
	}

	/**
	 * True when s is well formed XHTML body content (XHTML entities such as &amp;nbsp; allowed).
	 */
	public static boolean isValidHTML(String s) {
		if (s == null)
			return true;
		// The doctype is what defines the XHTML entities for the parser; the html and body wrapper
		// gives the fragment one root, so plain text or several top-level elements pass.
		String xhtml = XHTML_DOCTYPE + "<html><body>" + s + "</body></html>";
		try {
			// The parsed document is discarded; any exception, not only a well-formedness error,
			// yields false.
			newBuilder(false).parse(new InputSource(new StringReader(xhtml)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
