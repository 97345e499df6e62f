/*
 * Parse item that carries text, used for character, comment and processing-instruction events,
 * with its data and event kind set at construction.
 */
package com.glide.transform.transformer.xml.objects;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

public class StringXmlObject extends AbstractXmlObject {
	
	private String fData;
	
    public StringXmlObject(String data, XmlFragmentParserState forEvent) {
       this.fData = data;
       this.fEvent = forEvent;
	}
    
    public String getData() {
    	return fData;
    }
}
