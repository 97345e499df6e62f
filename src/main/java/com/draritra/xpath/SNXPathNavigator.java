package com.draritra.xpath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.w3c.dom.Document;

import com.glide.util.XMLStreamParserConfiguration;

/**
 * Makes and parses streamed documents: Axiom documents that are also W3C DOM documents, built lazily from
 * the stream as they are read. Gives the SNXPath expressions that query them.
 */
public class SNXPathNavigator {

	private final OMFactory fFactory = OMAbstractFactory.getMetaFactory(OMAbstractFactory.FEATURE_DOM).getOMFactory();
	private StAXParserConfiguration fConfiguration = StAXParserConfiguration.DEFAULT;
	private OMDocument fDocument;

	public SNXPathNavigator() {
	}

	public SNXPathNavigator(OMDocument document) {
		fDocument = document;
	}

	public void setParserConfiguration(XMLStreamParserConfiguration configuration) {
		fConfiguration = configuration;
	}

	/**
	 * A new empty document.
	 */
	public Document newDocument() {
		fDocument = fFactory.createOMDocument();
		return (Document) fDocument;
	}

	/**
	 * The document of the stream; it is read as far as it is navigated.
	 */
	public Document getDocument(InputStream in) throws Exception {
		fDocument = OMXMLBuilderFactory.createOMBuilder(fFactory, fConfiguration, in).getDocument();
		return (Document) fDocument;
	}

	public Document getDocument(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			Document document = getDocument(in);
			fDocument.build();
			return document;
		} finally {
			in.close();
		}
	}

	public SNXPath getXPath(String xpath) throws Exception {
		return new SNXPath(xpath);
	}
}
