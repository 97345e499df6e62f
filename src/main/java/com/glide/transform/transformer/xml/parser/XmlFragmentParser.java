package com.glide.transform.transformer.xml.parser;

import com.glide.transform.transformer.exceptions.XmlFragmentParserException;
import com.glide.transform.transformer.xml.objects.StringXmlObject;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.objects.XmlObjectElement;
import com.glide.transform.transformer.xml.parser.scanner.ScannerManager;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pull parser over XML fragments fed one at a time. Events are pulled until the fragment runs out,
 * then the next fragment is fed. It keeps its own stack of open elements to check tag nesting.
 */
public class XmlFragmentParser {

	
	private CharSequence fInputSource;

	/**
	 * Position past where to stop reading input.
	 */
	private int fInputEnd;
	
	/**
	 * Position of the next character to read.
	 */
	private int fInputPointer;
	
	private ScannerManager fScannerManager;

	private XmlObject fEvent;

	/**
	 * Names of open non-self-closing elements. The first entry is the innermost, because push adds
	 * at the front.
	 */
	private Deque<String> fElementStack;
	
	private long fCurrentInputProcessed;
	
	public XmlFragmentParser() {
		fScannerManager = new ScannerManager();
		fElementStack = new ArrayDeque<>();
	}

	/**
	 * feed the xml string segment
	 *
	 * @param xmlFragment
	 *            xml segment to parse
	 * @param index
	 *            starting index from where to start parsing in the xmlFragment
	 */
	public void feed(CharSequence xmlFragment, int index) {
		if (xmlFragment == null) {
			throw new IllegalStateException("Null XML fragment");
		}
		// The scanner is not reset here. An event partly scanned at the end of the previous
		// fragment continues with this one, starting at index.
		fScannerManager.setCurrInputProcessed(index);
		// A fragment fed from 0 follows the previous one; a later index re-feeds the same fragment.
		if (fInputSource != null && index == 0) {
			fCurrentInputProcessed += fInputEnd;
		}
		fInputSource = xmlFragment;
		fInputPointer = index;
		fInputEnd = xmlFragment.length();
	}

	/**
	 * Returns true if the current event is not the end of document or the end
	 * available xml segment has not been reached
	 *
	 * @return
	 */
	public boolean hasNext() {
	    // Also false once the root element has closed, even if input remains.
	    return fInputPointer < fInputEnd && (fEvent == null || fEvent.getEvent() != XmlFragmentParserState.STATE_END);
	}

	/**
	 * Move the iterator to the next event in the xml string segment.
	 * 
	 * Returns the event that was scanned, or the scanner status if the input
	 * segment ended before a complete event was scanned.
	 */
	public XmlFragmentParserState next()  {
		// Loop, delegating to Scanner.scan()
		// until there is a complete event.
		while (true) {
			// If scanner is done reading an event
			// break out of the while loop.
			if (fScannerManager.isDone()) {
				break;
			}
			int c = getNextChar();
			
			// If we have reached end of input segment before scanning a complete event,
			// keep the scanner output and return the scanner status.
			if (c < 0) {
				// fEvent keeps whatever partial output the scanner has so far, and the caller gets
				// the scanner status instead of an event.
				fEvent = fScannerManager.getOutput();
				return fScannerManager.getStatus();
			}
			
			fScannerManager.scan((char)c);
		}

		// Scanner will send complete event as output.
		preProcessEvent();
		// Reset scanner to take input for the next event.
		fScannerManager.reset();
		
		return fEvent.getEvent();
	}

	private void preProcessEvent() {
		fEvent = fScannerManager.getOutput();

		if (fEvent == null) {
			return;
		}

		// Self-closing tags are not pushed, since no end event will pop them.
		if (fEvent.getEvent() == XmlFragmentParserState.EVENT_START_ELEMENT) {
			if (!((XmlObjectElement) fEvent).isSelfClosingTag()) {
				fElementStack.push(((XmlObjectElement) fEvent).getName());
			}
		} else if (fEvent.getEvent() == XmlFragmentParserState.EVENT_END_ELEMENT) {
			String tag = ((XmlObjectElement) fEvent).getName();
			// An end tag must match the innermost open element, or parsing fails with
			// XmlFragmentParserException.
			if (!fElementStack.isEmpty() && fElementStack.peekFirst().equals(tag)) {
				fElementStack.pop();
			} else {
				throw new XmlFragmentParserException("Start tag - End tag mismatch - " + tag);
			}
			
			// Closing the root relabels this end event as STATE_END. That stops hasNext and ends
			// leaf extraction.
			if (fElementStack.isEmpty()) {
				fEvent.setEvent(XmlFragmentParserState.STATE_END);
			}
			
		} else if (fEvent.getEvent() == XmlFragmentParserState.EVENT_CHARACTERS) {
			// If characters is followed by the end of the document we might not get a
			// complete character event on first pass. So we adjust the current position to
			// before the character event started so that next time we request an event,
			// this character event will be attempted again.
			fInputPointer--;
			fScannerManager.setCurrInputProcessed(fInputPointer);
		}
	}
	

	private int getNextChar() {
		// -1 marks the end of the fragment. Any char value is non-negative, so the two cannot
		// clash.
		if(fInputPointer >= fInputEnd)
			return -1;
		else
			return fInputSource.charAt(fInputPointer++);
	}

	/**
	 * Returns current depth of the element. You should look this as parent depth,
	 * since for start element event this will be the parent element depth. For end
	 * element it will be the depth of end element - 1.(end tag is not yet popped).
	 * XML root element has the depth 1.
	 *
	 * @return
	 */
	public int getDepth() {
	      // A self-closing start, or an end whose tag is already popped, is not on the stack, so
	      // one is added back. In <a><b/> the stack size is 1 and the depth is 2; the same holds
	      // at </b> in <a><b></b>.
	      if (fEvent != null && (fEvent.getEvent() == XmlFragmentParserState.EVENT_END_ELEMENT || fEvent.getEvent() == XmlFragmentParserState.STATE_END || (fEvent.getEvent() == XmlFragmentParserState.EVENT_START_ELEMENT && isSelfClosingTag()))) {
	            return fElementStack.size() + 1;
	        }

	      return fElementStack.size();
	}

	/**
	 * Returns current parent path
	 *
	 * @return
	 */
	public String getPath() {
		if (this.fElementStack.isEmpty()) {
			return "/";
		}

		StringBuilder builder = new StringBuilder();
		// The descending iterator runs from the root, so a stack of [b, a] gives "/a/b".
		fElementStack.descendingIterator().forEachRemaining(e -> builder.append("/" + e));
		return builder.toString();
	}

	/**
	 * Returns the data section of a processing instruction
	 *
	 * @return
	 */
	public String getPIData() {
		if (fEvent != null && fEvent.getEvent() == XmlFragmentParserState.EVENT_PROCESSING_INSTRUCTION) {
			return ((StringXmlObject)fEvent).getData();
		} else {
			throw new IllegalStateException("Method is not valid on this event");
		}
	}

	/**
	 * Returns the ending character offset of the current event.
	 *
	 * @return
	 */
	public int getEndingCharOffset() {
		return fEvent.getEndOffset();
	}

	/**
	 * Returns the starting character offset of the current event.
	 *
	 * @return
	 */
	public int getStartingCharOffset() {
		return fEvent.getStartOffset();
	}

	/**
	 * Returns the ending character offset of the current event in the long offset.
	 *
	 * @return
	 */
	public long getAbsoluteEndCharOffset() {
		return fCurrentInputProcessed + fEvent.getEndOffset();
	}

	/**
	 * Returns the starting character offset of the current event in the long offset
	 *
	 * @return
	 */
	public long getAbsoluteStartCharOffset() {
		return fCurrentInputProcessed + fEvent.getStartOffset();
	}

	/**
	 * Returns the tag name of the current event.
	 *
	 * @return
	 */
	public String getLocalName() {
		// STATE_END is accepted because the root's end tag event is relabelled to it.
		if (fEvent != null && (fEvent.getEvent() == XmlFragmentParserState.EVENT_START_ELEMENT || fEvent.getEvent() == XmlFragmentParserState.EVENT_END_ELEMENT || fEvent.getEvent() == XmlFragmentParserState.STATE_END)) {
			return ((XmlObjectElement)fEvent).getName();
		} else {
			throw new IllegalStateException("Not start of the element - " + XmlFragmentParserState.EVENT_START_ELEMENT);
		}
	}

	/**
	 * Returns true if the current event is a self-closing tag
	 *
	 * @return
	 */
	public boolean isSelfClosingTag() {
		if (fEvent != null && fEvent.getEvent() == XmlFragmentParserState.EVENT_START_ELEMENT) {
			return ((XmlObjectElement)fEvent).isSelfClosingTag();
		} else {
			throw new IllegalStateException("Not start of the element - " + XmlFragmentParserState.EVENT_START_ELEMENT);
		}
	}

	/**
	 * Returns the text of the current event if current event is CHARACTER events
	 *
	 * @return
	 */
	public String getText() {
		if (fEvent != null && fEvent.getEvent() == XmlFragmentParserState.EVENT_CHARACTERS) {
			return ((StringXmlObject)fEvent).getData();
		} else {
			throw new IllegalStateException("Method is not valid on this event");
		}
	}

	/**
	 * Returns the comments of the current event if current event is COMMENTS events
	 *
	 * @return
	 */
	public String getComments() {
		if (fEvent != null && fEvent.getEvent() == XmlFragmentParserState.EVENT_COMMENTS) {
			return ((StringXmlObject)fEvent).getData();
		} else {
			throw new IllegalStateException("Method is not valid on this event");
		}
	}

	/**
	 * Returns count of attributes of the current event.
	 *
	 * @return
	 */
	public int getAttributeCount() {
		if (fEvent == null || fEvent.getEvent() != XmlFragmentParserState.EVENT_START_ELEMENT) {
			throw new IllegalStateException("Method is not valid on this event");
		}

		return ((XmlObjectElement) fEvent).getAttributeCount();
	}

	/**
	 * Returns local name of the attribute.
	 *
	 * @return
	 */
	public String getAttributeLocalName(int i) {
		// There is no event check here. It is valid only on a start element event that has
		// attributes, with i below getAttributeCount().
		return ((XmlObjectElement) fEvent).getAttribute(i).getName().getLocalPart();
	}

	/**
	 * Returns value of the attribute.
	 *
	 * @return
	 */
	public String getAttributeValue(int i) {
		return ((XmlObjectElement) fEvent).getAttribute(i).getValue();
	}

	/**
	 * Returns current state of the parser.
	 *
	 * @return
	 */
	public XmlFragmentParserState getState() {
		// Reports STATE_START until the first complete or partial event.
		if(fEvent == null) {
			return XmlFragmentParserState.STATE_START;
		} else {
			return fEvent.getEvent();
		}
	}

	/**
	 * Returns size of the current xml segment.
	 *
	 * @return
	 */
	public int  getInputSize() {
		return fInputEnd;
	}

	/**
	 * Returns current input xml segment.
	 *
	 * @return
	 */
	public String  getCurrentInput() {
		// Requires a prior feed; until then there is no input.
		return fInputSource.toString();
	}

	/**
	 * Returns true if parser is in begin tag.
	 *
	 * @return
	 */
	public boolean isInBeginTag() {
		return fScannerManager.isInBeginTag();
	}

	/**
	 * Returns true if parser is after tag closing.
	 *
	 * @return
	 */
	public boolean isAfterTagClose() {
		return fScannerManager.isAfterTagClose();
	}
}
