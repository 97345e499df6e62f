/*
 * Base for parsed XML items, holding the event kind and the start and end character offsets, all
 * set after construction; subclasses add the payload, such as text or element data.
 */
package com.glide.transform.transformer.xml.objects;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

abstract class AbstractXmlObject implements XmlObject {
	
	/**
	 * Package-private so that subclass constructors can assign the event directly.
	 */
	XmlFragmentParserState fEvent;

	private int fStartOffset;

	private int fEndOffset;

	@Override
	public int getEndOffset() {
		return fEndOffset;
	}

	@Override
	public void setEvent(XmlFragmentParserState event) {
		fEvent = event;
	}
	
	
	@Override
	public void setStartOffset(int startOffset) {
		this.fStartOffset = startOffset;
	}

	@Override
	public void setEndOffset(int endOffset) {
		this.fEndOffset = endOffset;
	}
	
	@Override
	public int getStartOffset() {
		return fStartOffset;
	}
	
	@Override
	public XmlFragmentParserState getEvent() {
		return fEvent;
	}

}
