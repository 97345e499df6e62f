/*
 * Copies the element on which a StAX reader stands, with all its content, into a new DOM document.
 * buildDocument drives the reader and tracks nesting depth to find that element's end. newElement
 * creates each element together with its namespace declarations and attributes.
 */
package com.glide.util;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM document from the element a StAX reader is positioned on: the element with its whole
 * subtree becomes the document element. The reader is left on that element's end tag.
 */
public class DOMConverter {

	public DOMConverter() {
	}

	public Document buildDocument(XMLStreamReader r) throws XMLStreamException {
		Document doc = XMLUtil.newDocument();
		// Events before the first start tag are skipped and not copied.
		while (r.getEventType() != XMLStreamConstants.START_ELEMENT)
			r.next();
		Node current = doc;
		// Depth counts open elements; for <a><b/></a> it goes 1, 2, 1, 0, and the loop ends on a's
		// end tag.
		int depth = 0;
		do {
			switch (r.getEventType()) {
			case XMLStreamConstants.START_ELEMENT:
				Element e = newElement(doc, r);
				current.appendChild(e);
				current = e;
				depth++;
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Moves back up to the parent; at depth 0 this is the document.
				current = current.getParentNode();
				depth--;
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.SPACE:
				current.appendChild(doc.createTextNode(r.getText()));
				break;
			case XMLStreamConstants.CDATA:
				current.appendChild(doc.createCDATASection(r.getText()));
				break;
			case XMLStreamConstants.COMMENT:
				current.appendChild(doc.createComment(r.getText()));
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				current.appendChild(doc.createProcessingInstruction(r.getPITarget(), r.getPIData()));
				break;
			// Other events, such as DTD or entity references, are dropped.
			default:
				break;
			}
			// next is not called once depth reaches 0, which leaves the reader on the copied
			// element's end tag.
			if (depth > 0)
				r.next();
		} while (depth > 0);
		return doc;
	}

	private Element newElement(Document doc, XMLStreamReader r) {
		String prefix = r.getPrefix();
		String local = r.getLocalName();
		// The qualified name keeps the source prefix, so the DOM uses the same prefixes as the
		// input.
		String qname = prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
		String uri = r.getNamespaceURI();
		Element e = uri == null || uri.isEmpty() ? doc.createElementNS(null, qname) : doc.createElementNS(uri, qname);
		// StAX reports namespace declarations apart from attributes, so they are added here as
		// xmlns attributes.
		for (int i = 0; i < r.getNamespaceCount(); i++) {
			String p = r.getNamespacePrefix(i);
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", p == null || p.isEmpty() ? "xmlns" : "xmlns:" + p,
					r.getNamespaceURI(i));
		}
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String p = r.getAttributePrefix(i);
			String name = p == null || p.isEmpty() ? r.getAttributeLocalName(i) : p + ":" + r.getAttributeLocalName(i);
			String ns = r.getAttributeNamespace(i);
			// An attribute without a namespace is set with a null URI.
			e.setAttributeNS(ns == null || ns.isEmpty() ? null : ns, name, r.getAttributeValue(i));
		}
		return e;
	}
}
