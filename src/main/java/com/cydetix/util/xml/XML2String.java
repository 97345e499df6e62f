/*
 * Serializes a DOM Document to a markup string: strungOut hands this object to a FastTreeWalker
 * over the document, and the element and character callbacks below append tags, attributes and
 * escaped text to the shared buffer fSB, which strungOut returns. The document, prefix-mapping,
 * whitespace, instruction and entity callbacks append nothing.
 */
package com.cydetix.util.xml;

import org.apache.commons.lang3.StringEscapeUtils;
import com.glide.util.StringUtil;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XML2String implements ContentHandler {

    Document fDocument;
     StringBuffer fSB = new StringBuffer();

    public XML2String(Document doc) {
        fDocument = doc;
    }

    public String strungOut() {
        
        // A fresh buffer lets strungOut be called more than once without repeating earlier output.
        fSB = new StringBuffer();
        FastTreeWalker tw = new FastTreeWalker(this);

        
        try {
            tw.traverse(fDocument);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return fSB.toString();
    }


    public void setDocumentLocator(Locator arg0) {
        
    }

    public void startDocument() throws SAXException {
    
}

public void endDocument() throws SAXException {
    
}

public void startPrefixMapping(String arg0, String arg1) throws SAXException {
    
}

public void endPrefixMapping(String arg0) throws SAXException {
    
}

    public void endElement(String uri, String localName, String qName) throws SAXException {
        fSB.append("</");
        if (!StringUtil.nil(qName))
            fSB.append(qName);
        else
            fSB.append(localName);
        fSB.append(">");
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        fSB.append("<");
        // The qualified name is used unless it is nil, then the local name; endElement uses the
        // same rule so open and close tags match.
        if (!StringUtil.nil(qName))
            fSB.append(qName);
        else
            fSB.append(localName);

        // Every attribute is followed by a space, so one attribute x=1 gives <a x="1" >.
        if (atts.getLength() > 0)
            fSB.append(' ');
        for (int i = 0; i < atts.getLength(); i++) {
            writeAttribute(atts, i);
            fSB.append(' ');
        }
        fSB.append(">");
    }

    private void writeAttribute(Attributes a, int i) {      
        String name = a.getQName(i);
        if (StringUtil.nil(name))
            name = a.getLocalName(i);
        fSB.append(name);
        fSB.append('=');
        fSB.append('"');
        // Escaping with XML 1.0 rules keeps quotes and ampersands in a value from ending the
        // quoted value early.
        fSB.append(StringEscapeUtils.escapeXml10(a.getValue(i)));
        fSB.append('"');

    }

public void characters(char[] ch, int start, int length) throws SAXException {
    // skip a lone newline chunk
    if (start == 0 && length == 1 && ch[0] == '\n')
        return;
    // Text is escaped the same way; a newline inside a longer chunk, or at a nonzero start offset,
    // is kept.
    fSB.append(StringEscapeUtils.escapeXml10(new String(ch, start, length)));
}

public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    
}

public void processingInstruction(String target, String data) throws SAXException {
    
}

public void skippedEntity(String name) throws SAXException {
    
}


}
