package com.glide.streaming_payload_builder;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

/** Streaming XMLStreamWriter payload builder with pretty printing.
 * <pre>
 * {@code
 * HashMap<String, String> namespaceMap = new HashMap<String, String>();
 * namespaceMap.put(null,  "glide.payload");
 * namespaceMap.put("jsonutils",  "URI");
 *    
 *  try (StreamingXMLBuilder xmlBuilder = new StreamingXMLBuilder(outputStream)) {
 *    xmlBuilder.startDocument()
 *      .startElement("PREROOT")
 *        .startElement("profile")
 *        .writeTextElement("glide", "capability_id", "89").writeTextElement("name", "MapMap-01")
 *      .startElement("jsonutils", "categories", namespaceMap)
 *        .startElement("category", new HashMap<String, String>() {{put("id", "1");}})
 *          .writeTextElement("uri", "/site/map-concept")
 *          .writeTextElement("category", "external-map")
 *        .endElement()
 *        .startElement("category", new HashMap<String, String>() {{put("id", "2"); put("lang", "en");}})
 *          .writeTextElement("uri", "/site/map-concept")
 *          .writeTextElement("category", "workspace")
 *        .endElement()
 *      .endElement()
 *      .startElement("description")
 *      .endElement()
 *        .endElement()
 *      .endElement()
 *    .endDocument();
 *  } catch(Exception e) {
 *    [...]
 *  }
 *  
 *  System.out.println(outputStream.toString());
 *}
 *</pre>
 */
public class StreamingXMLBuilder implements AutoCloseable {
	private static final String STREAMING_XML_BUILDER = "StreamingXMLBuilder: ";
	
	/**
	 * Newlines and indents are written as character data, so pretty printing adds whitespace text
	 * to the document itself.
	 */
	private static final String NEWLINE = "\n";
	
	private static final String INDENT = "  ";
	
	private XMLStreamWriter fWriter;
	
	/**
	 * Off unless enablePrettyPrint is called.
	 */
	private boolean fUsePrettyPrint;
	
	/**
	 * Every element, comment and DTD write starts the document first if needed, so the XML
	 * declaration is always written first.
	 */
	private boolean fDocumentStarted;
	
	//we don't want to print these: <element1></element1>
	//we *only* want to print: <element1/>
	private boolean fNeedsPrintOnClose;
	
	/**
	 * Current nesting depth; each level adds one INDENT before the next line. At depth 2, four
	 * spaces are written.
	 */
	private int fIndent = 0;
	
	/**
	 * Use XMLStreamWriter to generate XML payload.
	 * 
	 * @param pPayloadOutputStream Stream where XML payload is written
	 * @throws StreamingPayloadBuilderException on error
	 * @throws FactoryConfigurationError on error
	 */
	public StreamingXMLBuilder(final OutputStream pPayloadOutputStream) throws StreamingPayloadBuilderException, FactoryConfigurationError {
		if(pPayloadOutputStream == null) {
			throw new StreamingPayloadBuilderException(STREAMING_XML_BUILDER + "OutputStream is null");
		}
		
		try {
			this.fWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(pPayloadOutputStream);
			
		} catch (XMLStreamException | FactoryConfigurationError e) {
			// Factory configuration errors are wrapped too, so callers normally see only
			// StreamingPayloadBuilderException.
			throw new StreamingPayloadBuilderException(STREAMING_XML_BUILDER + e.getMessage(), e);
		}
	}
	
	/**
	 * Start XML Document.
	 * 
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startDocument() throws StreamingPayloadBuilderException {
		try {
			//To avoid being able to throw out the start document...
			if(!this.fDocumentStarted) {
				this.fWriter.writeStartDocument();
			}
			
			// Set even on repeat calls, so the declaration is written at most once.
			this.fDocumentStarted = true;
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Start XML document with Root Element.
	 * 
	 * @param pRootElement root element as string
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startDocument(final String pRootElement) throws StreamingPayloadBuilderException {
		
		startDocument();
		
		// Opening the root through startElement raises the depth to 1, so children are indented
		// one level.
		startElement(pRootElement);
		
		return this;
	}
	

	
	/**
	 * Start Document with Root Element and Namespaces.
	 * 
	 * @param pRootElement Element to start document
     * @param pNamespaceDefinitionMap Namespace definitions to apply to this node.  See {@link #writeNamespace(String, String) writeNamespace}
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startDocument(final String pRootElement, final Map<String, String> pNamespaceDefinitionMap) throws StreamingPayloadBuilderException {
		startDocument();
		startElement(pRootElement);
		// Namespaces must follow startElement directly, while the start tag is still open and
		// before any content.
		writeNamespaces(pNamespaceDefinitionMap);
		
		return this;
	}

	/**
	 * End Document.
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder endDocument() throws StreamingPayloadBuilderException {
		try {
			// This can take the depth below zero after the root was closed. writeIndent writes
			// nothing at depth zero or below, so only a final newline is added.
			fIndent--;
			
			doPrettyPrint();
			
			// StAX writeEndDocument also closes any elements still open.
			this.fWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Start an Element with no Namespace prefix.
	 * @param pName name of element to write
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException exception
	 */
	public StreamingXMLBuilder startElement(final String pName) throws StreamingPayloadBuilderException {
		startElement(null, pName);
		
		return this;
	}
	
	/**
	 * Start an Element with prefix. Prefix must be defined via {@link #writeNamespace(String, String) writeNamespace}
	 * @param pName name of element to write
	 * @param pPrefix Alias for namespace
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startElement(final String pPrefix, final String pName) throws StreamingPayloadBuilderException {
		try {
			//To avoid being able to throw out the start document...
			if(!this.fDocumentStarted) {
				startDocument();
			}
			
			if(pName != null) {
				// Cleared on every start tag. endElement puts its end tag on a new line only if
				// element() has run since the last startElement.
				this.fNeedsPrintOnClose = false;
				
				doPrettyPrint();
				
				if(pPrefix != null) {
					this.fWriter.writeStartElement(pPrefix, pName, null);
				} else {
					this.fWriter.writeStartElement(pName);
				}
				
				// Depth grows only when a tag was written; a null name writes nothing.
				fIndent++;
			}
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Start an Element with Namespaces and prefix.
	 * @param pName name of element to write
	 * @param pPrefix Alias for namespace
     * @param pNamespaceDefinitionMap Namespace definitions to apply to this node. See {@link #writeNamespace(String, String) writeNamespace}
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startElement(final String pPrefix, final String pName, final Map<String, String> pNamespaceDefinitionMap) throws StreamingPayloadBuilderException {
		startElement(pPrefix, pName).writeNamespaces(pNamespaceDefinitionMap);
		return this;
	}
	
	/**
	 * Start an Element with Namespace and Prefix and Attributes.
	 * @param pName name of element to write
	 * @param pPrefix Alias for namespace
     * @param pNamespaceDefinitionMap Namespace definitions to apply to this node. See {@link #writeNamespace(String, String) writeNamespace}
     * @param pAttributeMap attributes to write. See {@link #writeAttribute(String, String) writeAttribute}
 	   @return StreamingXMLBuilder
	 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder startElement(final String pPrefix, final String pName, final Map<String, String> pNamespaceDefinitionMap, final Map<String, String> pAttributeMap) throws StreamingPayloadBuilderException {
		startElement(pPrefix, pName).writeNamespaces(pNamespaceDefinitionMap).writeAttributes(pAttributeMap);
		
		return this;
	}
	
	/**
	 * End XMLStreamWriter Element.
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder endElement() throws StreamingPayloadBuilderException {
		try {
			// Decremented before indenting so the end tag lines up with its start tag. A start
			// written at depth 1 (two spaces) raises the depth to 2, and here it returns to 1,
			// giving two spaces again.
			fIndent--;
			
			if ( this.fNeedsPrintOnClose) {
				doPrettyPrint();
			}
			
			this.fWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write element with no prefix. Element contains text data.
	 * @param pName name of element to write
	 * @param pText value (contents) of element
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeTextElement(final String pName, final String pText) throws StreamingPayloadBuilderException {
		
		element(pName, pText, false, null);
		
		return this;
	}
	
	/**
	 * Write element with prefix. Element contains text data.
	 * @param pPrefix prefix to use. Prefix must be defined via {@link #writeNamespace(String, String)}
	 * @param pName name of element to write
	 * @param pText value (contents) of element
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeTextElement(final String pPrefix, final String pName, final String pText) throws StreamingPayloadBuilderException {
		element(pName, pText, false, pPrefix);
		
		return this;
	}
	
	/**
	 * Write element with no prefix. Element contains CDATA.
	 * @param pName name of element to write
	 * @param pData value (contents or data) of element
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeCDataElement(final String pName, final String pData) throws StreamingPayloadBuilderException {
		element(pName, pData, true, null);
		
		return this;
	}
	
	/**
	 * Write element with prefix. Element contains CDATA.
	 * @param pName name of element to write
     * @param pPrefix prefix to use. Prefix must be defined via {@link #writeNamespace(String, String) writeNamespace}
     * @param pData value (contents or data) of element
     * 
     * @throws StreamingPayloadBuilderException if error occurs
     *
	 */
	public StreamingXMLBuilder writeCDataElement(final String pPrefix, final String pName, final String pData) throws StreamingPayloadBuilderException {
		element(pName, pData, true, pPrefix);
		
		return this;
	}
	
	/**
	 * Write an Attribute for the current element.
	 * @param pName name for attribute
	 * @param pValue value for attribute
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeAttribute(String pName, String pValue) throws StreamingPayloadBuilderException {
		try {
		  // Null names or values are skipped silently. Attributes are only accepted while the
		  // start tag is open, right after startElement.
		  if(pName != null && pValue != null)
			this.fWriter.writeAttribute(pName, pValue);
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write multiple attributes for the current element.
	 * @param pAttributeMap attributes to write
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeAttributes(final Map<String, String> pAttributeMap) throws StreamingPayloadBuilderException {
		if(pAttributeMap != null) {
			for(Map.Entry<String, String> entry : pAttributeMap.entrySet()) {
				writeAttribute(entry.getKey(), entry.getValue());
			}
		}
		
		return this;
	}
	
	/**
	 * Write namespace definition or default namespace definition.
	 * @param pPrefix prefix to define where this value can be substituted. For the default namespace, use null
	 * @param pNamespaceURI The complete XML namespace prefix URI.
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeNamespace(String pPrefix, String pNamespaceURI) throws StreamingPayloadBuilderException {
		try {
		  // A null URI is skipped. Per StAX, a null or empty prefix declares the default
		  // namespace.
		  if(pNamespaceURI != null)
			this.fWriter.writeNamespace(pPrefix, pNamespaceURI);
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write multiple namespace definitions
	 * @param pNamespaceMap Namespace definitions to apply to this node
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeNamespaces(final Map<String, String> pNamespaceMap) throws StreamingPayloadBuilderException {
		if(pNamespaceMap != null) {
			// Declarations come out in the map's iteration order, which a HashMap does not fix.
			for(Map.Entry<String, String> entry : pNamespaceMap.entrySet()) {
				writeNamespace(entry.getKey(), entry.getValue());
			}
		}
		
		return this;
	}
	
	/**
	 * Write text data.
	 * @param pText Text to write
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeCharacters(final String pText) throws StreamingPayloadBuilderException {
		try {
		  // StAX requires writeCharacters to escape &, < and >; null text is skipped.
		  if(pText != null)
			this.fWriter.writeCharacters(pText);
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write CData data.
	 * @param pData CData to write
	 * 
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeCData(final String pData) throws StreamingPayloadBuilderException {
		try {
		  if(pData != null)
			this.fWriter.writeCData(pData);
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write comment.
	 * @param pComment Comment text to write.
	 * 
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingXMLBuilder writeComment(final String pComment) throws StreamingPayloadBuilderException {
		try {
			//To avoid being able to throw out the start document...
			if(!this.fDocumentStarted) {
				// Starting the document first keeps the declaration ahead of the comment.
				startDocument();
			}
			
			if(pComment != null) {
				doPrettyPrint();
				
				this.fWriter.writeComment(pComment);
			}
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Write a DTD out.
	 * @param pDtd DTD to write out.
	 * 
	 * @return StreamingXMLBuilder
	 * @throws StreamingPayloadBuilderException exception
	 */
	public StreamingXMLBuilder writeDtd(final String pDtd) throws StreamingPayloadBuilderException {
		try {
			//To avoid being able to throw out the start document...
			if(!this.fDocumentStarted) {
				startDocument();
			}
			
			if(pDtd != null) {
				doPrettyPrint();
				
				// The writer does no well-formedness checks; a DTD is only valid before the root
				// element.
				this.fWriter.writeDTD(pDtd);
			}
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
		
		return this;
	}
	
	/**
	 * Generate simple array: no parent element.
	 * @param pElementName element name
	 * @param pValues value for elements
	 * 
	 * @return StreamingXMLBuilder
	 * 
	 * @throws StreamingPayloadBuilderException exception
	 */
	public StreamingXMLBuilder generateSimpleArray(final String pElementName, final Collection<String> pValues) throws StreamingPayloadBuilderException {
		generateSimpleArray(null, pElementName, pValues);
		return this;
	}
	
	/**
	 * Generate simple array.
	 * @param pWrappingElement If not null, wrapping element name
	 * @param pElementName element name
	 * @param pValues values for elements
	 * @throws StreamingPayloadBuilderException 
	 */
	public StreamingXMLBuilder generateSimpleArray(final String pWrappingElement, final String pElementName, final Collection<String> pValues) throws StreamingPayloadBuilderException {
		// The same emptiness test guards start and end, so the wrapper tags stay paired. A null or
		// empty wrapper writes only the bare elements.
		if(StringUtils.isNotEmpty(pWrappingElement)) {
			startElement(pWrappingElement);
		}
		
		// An empty collection with a wrapper writes just the wrapper's start and end tags.
		if(pValues != null) {
			for (String str: pValues) {
				writeTextElement(pElementName, str);
			}
		}
		
		if(StringUtils.isNotEmpty(pWrappingElement)) {
			endElement();
		}
		
		return this;
	}
	
	/**
	 * Allow chaining out to XMLStreamWriter.
	 * @return XMLStreamWriter instance
	 */
	public XMLStreamWriter getWriter() {
		// Writes made directly on this writer bypass the depth, the document-started flag and
		// pretty printing.
		return this.fWriter;
	}
	
	/**
	 * Public close method to meet AutoCloseable interface.
	 *
	 * @throws Exception exception
	 */
	@Override
	public void close() throws Exception {
		// StAX close must not close the underlying stream; the caller still owns it.
		this.fWriter.close();
	}
	
	/**
	 * Publicly enable pretty print (default is off).
	 * 
	 * @return StreamingXMLBuilder
	 */
	public StreamingXMLBuilder enablePrettyPrint() {
		this.fUsePrettyPrint = true;
		return this;
	}
	
	/**
	 * Publicly disable pretty print.
	 * 
	 * @return StreamingXMLBuilder
	 */
	public StreamingXMLBuilder disablePrettyPrint() {
		this.fUsePrettyPrint = false;
		return this;
	}
	
	/**
	 * Write line separator (pretty print) and indent.
	 * @throws StreamingPayloadBuilderException 
	 */
	private void doPrettyPrint() throws StreamingPayloadBuilderException {
		if(this.fUsePrettyPrint) {
			// The line break comes before the next tag, so the indent matches the current depth.
			writeCharacters(NEWLINE);
			writeIndent();
		}
	}
	
	/**
	 * Indent based on depth.
	 * @throws StreamingPayloadBuilderException throws StreamingPayloadBuilderException when there is an error
	 */
	private void writeIndent() throws StreamingPayloadBuilderException {
		if(this.fUsePrettyPrint && fIndent > 0) {
			StringBuilder sb = new StringBuilder();
			
			// One INDENT per level: depth 3 gives six spaces.
			for(int i = 0; i < fIndent; i++) {
				sb.append(INDENT);
			}
			
			writeCharacters(sb.toString());
		}
	}
	
	/**
	 * Convience method to write out an element.
	 * @param pName name of element
	 * @param pValue value of element
	 * @param pCData is CDATA
	 * @param pPrefix prefix
	 * @throws StreamingPayloadBuilderException 
	 */
	private void element(final String pName, final String pValue, final boolean pCData, final String pPrefix) throws StreamingPayloadBuilderException {
		try {
			//To avoid being able to throw out the start document...
			if(!this.fDocumentStarted) {
				startDocument();
			}
			
			if(pName != null) {
				// Set so the parent's end tag goes on a new line after this text child.
				this.fNeedsPrintOnClose = true;
				
				doPrettyPrint();
				
				if(pPrefix != null) {
					this.fWriter.writeStartElement(pPrefix, pName, null);
				} else {
					this.fWriter.writeStartElement(pName);
				}
				
				if(pCData) {
					writeCData(pValue);
				} else {
					writeCharacters(pValue);
				}
				
				// A text element is closed here, so the depth is unchanged and no endElement is
				// needed.
				this.fWriter.writeEndElement();
			}
		} catch (XMLStreamException e) {
			throwStreamingBuilderException(e);
		}
	}
	
	/**
	 * Throw StreamingPayloadBuilderException.
	 * @param e XMLStreamException to decorate
	 * @throws StreamingPayloadBuilderException when there is an error
	 */
	private void throwStreamingBuilderException(final XMLStreamException e) throws StreamingPayloadBuilderException {
		// Unlike the JSON builder, the writer is not closed on error; the caller's
		// try-with-resources closes it.
		throw new StreamingPayloadBuilderException(STREAMING_XML_BUILDER + e.getMessage(), e);
	}
}
