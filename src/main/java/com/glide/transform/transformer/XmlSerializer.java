/*
 * Turns a DOM node into XML text through a JAXP identity transformer. The XML declaration and
 * indentation are each switched on or off at construction, and the no-argument constructor omits
 * the declaration and indents.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlSerializer {
	private final TransformerFactory fTransformerFactory = TransformerFactory.newInstance();
	private final boolean fOmitXMLDeclaration;
	private final boolean fIndentXMLOutput;
	
	public XmlSerializer(boolean omitXMLDeclaration, boolean indentXMLOutput) {
		fOmitXMLDeclaration = omitXMLDeclaration;
		fIndentXMLOutput = indentXMLOutput;
	}

	public XmlSerializer() {
		this(true, true);
	}
	
	public String serialize(Node node) throws TransformerException {
		StringWriter stringWriter = new StringWriter();
		try{
			// The factory is shared by the instance, but a new Transformer is made for every call;
			// the checked JAXP exception is rethrown as the project's TransformerException.
			Transformer xmlTransformer = fTransformerFactory.newTransformer();
			xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, fOmitXMLDeclaration ? "yes" : "no");
			xmlTransformer.setOutputProperty(OutputKeys.INDENT, fIndentXMLOutput ? "yes" : "no");
			xmlTransformer.transform(new DOMSource(node), new StreamResult(stringWriter));
		}catch(javax.xml.transform.TransformerException te) {
			throw new TransformerException(te);
		}
		
		return stringWriter.toString();
	}
}
