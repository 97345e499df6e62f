package com.glide.transform.transformer.xml.parser;

/**
 * Mixes scanner states (STATE_), events returned by next (EVENT_) and scanner-local states
 * (LOCAL_). STATE_END is also set on the root's end element event. STATE_START is reported before
 * any event is scanned.
 */
public enum XmlFragmentParserState {
	
	// in the tag open symbol
	STATE_TAG_OPEN,
	
	// in process instructions
	STATE_IN_PROCESSING_INSTRUCTIONS,
	
	// in after process instructions
	STATE_AFTER_PROCESSING_INSTRUCTIONS,
	
	// in comments
	STATE_IN_COMMENTS,
	
	// in start element
	STATE_IN_BEGIN_TAG,
	
	// in xml declaration
	STATE_IN_XML_DECLARATION,
	
	// after start of the xml declaration
	STATE_AFTER_XML_DECLARATION,
	
	// in tag parsing after '<'
	STATE_AFTER_BEGIN_TAG,
	
	// in after end of the end tag
	STATE_IN_TAG_END,
	
	// in after tag name
	STATE_AFTER_TAG_NAME,
	
	// in tag name
	STATE_IN_TAG_NAME,
	
	// in end tag
	STATE_IN_END_TAG,
	
	// in after tag close
	STATE_AFTER_TAG_CLOSE,
	
	// in attribute key
	STATE_IN_ATTRIBUTE_KEY,

	// in attribute value
	STATE_IN_ATTRIBUTE_VALUE,
	
	// in after attribute value
	STATE_AFTER_ATTRIBUTE_VALUE,
	
	// in characters
	STATE_IN_CHARACTERS,
	
	// in after character parsing
	STATE_AFTER_CHARACTERS,
	
	// in CDATA 
	STATE_IN_CDATA,
	
	// in DOC TYPE
	STATE_IN_DOCTYPE,
	
	// initial state of the scanner
	STATE_START,
	
	// end of the xml parsing 
	STATE_END,
	
	// before attribute value declaration
	STATE_BEFORE_ATTRIBUTE_VALUE,
	
	// error occurred
	STATE_ERROR,
	
	// internal state of CDATA
	STATE_AFTER_EXCLAMATION, 
	
	// START ELEMENT event
	EVENT_START_ELEMENT,
	
	// END ELEMENT event
	EVENT_END_ELEMENT,
	
	// CHARACTERS event
	EVENT_CHARACTERS,
	
	// PROCESSING INSTRUCTION event
	EVENT_PROCESSING_INSTRUCTION,
	
	// COMMENTS event
	EVENT_COMMENTS,
	
	// DOCTYPE event
	EVENT_DOCTYPE,
	
	// CDATA event
	EVENT_CDATA, 
	
	// local state
	LOCAL_IN_ATTRIBUTE_SPACE,
	LOCAL_ATTRIBUTE_EQUALS
}
