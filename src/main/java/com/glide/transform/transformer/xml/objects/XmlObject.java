/*
 * Contract for a parsed XML item: the event kind it represents, plus the start and end character
 * offsets of its text in the input.
 */
package com.glide.transform.transformer.xml.objects;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

public interface XmlObject {

	void setEvent(XmlFragmentParserState event);
	
	void setStartOffset(int startOffset);
	
	void setEndOffset(int endOffset);
	
	int getStartOffset();
	
	int getEndOffset();
	
	XmlFragmentParserState getEvent();
	

}
