/*
 * Checks XML helpers end to end: a document is built node by node, printed, parsed back and
 * queried with XPath; parameters round-trip through their XML text; a streamed document is walked
 * node by node and parsed again; XSLT, a table view, plain printing and StAX-to-DOM conversion run
 * on small inputs. The second test covers external entities: a whitelisted http URL with a public
 * id is allowed while a null public id, a file URL or an unlisted host is refused, the XHTML
 * public id resolves to content, and a refused SYSTEM entity expands to nothing.
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.cydetix.util.xml.XML2String;
import com.cydetix.util.xml.XMLMemoryTable;

/**
 * Jobs U7-U8: build, parse, query and print XML; control external entities.
 */
public class UtilXmlJobsTest {

	/** U7: DOM documents, parameters, the streamed document, XSLT, XPath, tables and plain printing. */
	@Test
	public void xml() throws Exception {
		XMLDocument doc = new XMLDocument("root");
		Element item = doc.createElement("item");
		// setCurrent makes item the parent of following createElement calls and pop returns to the
		// previous parent, so name lands inside item and the second item sits beside the first
		// under root.
		doc.setCurrent(item);
		doc.createElement("name", "a & b");
		doc.pop();
		doc.createElement("item", "second");
		String text = doc.toString();
		XMLDocument back = new XMLDocument();
		assertTrue(back.parse(text));
		// The & is escaped when the document is printed and comes back as plain a & b after
		// parsing.
		assertEquals("a & b", back.selectSingleNodeText("/root/item/name"));
		assertEquals(2, back.selectNodes("//item").getLength());
		// XPath positions start at 1, so item[2] is the second item.
		assertEquals("second", XMLUtil.getText(back.getDocument(), "/root/item[2]"));

		Map<String, String> m = new HashMap<>();
		m.put("host", "h1");
		// Parameters built from a map survive printing and parsing; a second put of port replaces
		// the first value in the printed text as well.
		XMLParameters p = new XMLParameters(new XMLParameters(m).toString());
		assertEquals("h1", p.get("host"));
		p.put("port", "2");
		assertEquals("2", new XMLParameters(p.toString()).get("port"));
		p.put("port", "3");
		assertEquals("3", new XMLParameters(p.toString()).get("port"));

		XMLStreamDocument sd = new XMLStreamDocument(new ByteArrayInputStream(
				"<list><r>1</r><!-- c --><r>2</r></list>".getBytes()));
		// The comment between the r elements is itself returned by selectNextNode, so stepping
		// from the first r reaches the comment before the second r.
		Node n = sd.selectFirstNode("/list/*[1]");
		assertEquals("1", n.getTextContent());
		Node c = sd.selectNextNode(n);
		assertEquals(Node.COMMENT_NODE, c.getNodeType());
		assertEquals("2", sd.selectNextNode(c).getTextContent());
		assertNull(sd.selectNextNode());
		// The same object can parse new text, which replaces its document; an unsupported XML
		// version and empty text both make parse return false.
		assertTrue(sd.parse("<other/>"));
		assertEquals("other", sd.getDocumentElement().getNodeName());
		assertFalse(sd.parse("<?xml version='9'?><list/>"), "a malformed text leaves no document behind");
		assertFalse(sd.parse(""));
		// newDocument can be called twice; the second root replaces the first.
		sd.newDocument("fresh");
		sd.newDocument("again");
		assertEquals("again", sd.getDocumentElement().getNodeName());

		XMLUtilTransform t = new XMLUtilTransform(back.getDocument());
		// The stylesheet writes plain text only: the count of item elements in the document parsed
		// above.
		t.setTransformSource("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>n=<xsl:value-of select='count(//item)'/></xsl:template>"
				+ "</xsl:stylesheet>");
		assertEquals("n=2", t.getString());

		// &quot; and &lt; are decoded on parsing, so the table sees one row whose columns are
		// named after the child elements and whose b value is 2 < 3; XML2String escapes < again
		// and prints a space before the closing > of an element with attributes.
		Document d = XMLUtil.parse("<t><row><a>1</a><b x='&quot;'>2 &lt; 3</b></row></t>");
		XMLMemoryTable table = new XMLMemoryTable("t", XPathUtil.selectNodes(d, "/t/row"));
		assertTrue(table.hasColumn("a") && table.hasColumn("b"));
		assertEquals("1 1 2 < 3", table.getRowCount() + " " + table.getValue(0, "a") + " " + table.getValue(0, "b"));
		assertEquals("<t><row><a>1</a><b x=\"&quot;\" >2 &lt; 3</b></row></t>", new XML2String(d).strungOut());

		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<a><b k='v'>x</b><c/></a>"));
		// Two nextTag calls move the reader to a and then to b, so buildDocument builds from the b
		// subtree and the printed result has b as its root and no declaration.
		r.nextTag();
		r.nextTag();
		assertEquals("<b k=\"v\">x</b>", XMLUtil.toString(new DOMConverter().buildDocument(r).getDocumentElement(), true));
	}

	/** U8: only whitelisted http(s) entities load; the cached XHTML entities resolve. */
	@Test
	public void entities() throws Exception {
		// A null public id, a file URL and an unlisted host are refused; the whitelist property is
		// global, so it is emptied again after the allowed case.
		assertFalse(XMLEntityValidator.isAllowed(null, "http://x/a.dtd"));
		assertFalse(XMLEntityValidator.isAllowed("-//X//EN", "file:///etc/passwd"));
		assertFalse(XMLEntityValidator.isAllowed("-//X//EN", "http://elsewhere/a.dtd"));
		GlideProperties.set(XMLEntityValidator.GLIDE_XML_ENTITY_WHITELIST, "http://trusted/");
		assertTrue(XMLEntityValidator.isAllowed("-//X//EN", "http://trusted/a.dtd"));
		GlideProperties.set(XMLEntityValidator.GLIDE_XML_ENTITY_WHITELIST, "");

		CachingXMLEntityResolver res = new CachingXMLEntityResolver();
		// The XHTML public id yields a byte stream, while a refused file URL yields a character
		// stream that is empty at once.
		InputSource in = res.resolveEntity("-//W3C//DTD XHTML 1.0 Transitional//EN", "http://www.w3.org/x.dtd");
		assertNotNull(in.getByteStream());
		assertEquals(-1, res.resolveEntity("-//X//EN", "file:///etc/passwd").getCharacterStream().read());
		// &nbsp; and &euro; are accepted inside HTML text, while an unclosed b tag fails.
		assertTrue(XMLUtil.isValidHTML("a&nbsp;&euro;<b>b</b>"));
		assertFalse(XMLUtil.isValidHTML("<b>open"));

		XMLInputFactory f = XMLInputFactory.newInstance();
		// With XMLStreamResolver set, the SYSTEM entity naming a local file expands to nothing, so
		// the text read is just the two brackets around it.
		f.setXMLResolver(new XMLStreamResolver());
		XMLStreamReader r = f.createXMLStreamReader(new StringReader(
				"<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><a>[&e;]</a>"));
		StringBuilder sb = new StringBuilder();
		while (r.hasNext())
			if (r.next() == XMLStreamReader.CHARACTERS)
				sb.append(r.getText());
		assertEquals("[]", sb.toString());
	}
}
