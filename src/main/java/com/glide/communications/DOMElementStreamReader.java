package com.glide.communications;

import com.glide.util.DOMConverter;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collect DOM elements as they are returned from nextElement.
 * The elements are collected using each instances DOMConverter so internal maps (namespaces)
 * are preserved between element nodes created.  
 * - The input stream could be an InputStream or a StreamReader
 * 
 */
public class DOMElementStreamReader extends AbstractXMLStreamReader
{
    /**
     * One converter per reader, so namespace mappings seen on earlier elements carry over to later
     * ones.
     */
    private DOMConverter fDomConverter = new DOMConverter();
    
    public DOMElementStreamReader(InputStream is) throws Exception
    {
        super( is );
    }
    
    public DOMElementStreamReader(StreamReader sr) throws Exception
    {
        super( sr );
    }
    
    /**
     * Return the next DOM Element in the stream.  The element returned is a valid 
     * DOM node and can be placed directly into a DOM tree.  This will only return 
     * DOM elements from the stream that are children of the DocumentElement.  Once
     * the document end element is reached, the next call to nextElement will return null.
     * @return The next DOM Element or null if no more record elements
     * @throws Exception
     */
    public Element nextElement() throws Exception
    {
        Element recordElement = null;
        // If the scanner already sits on a start element it is used as is; otherwise the scanner
        // moves forward to the next tag. Null is returned when that is an end tag or nothing is left.
        if ( isStartElement() || ( scanToNextElement() && isStartElement() ) )
        {
            // Each call builds a new Document, and the returned element belongs to that document.
            Document doc = fDomConverter.buildDocument( fScanner );
            recordElement = doc.getDocumentElement();
        }
        return recordElement;
    }

}
