package com.glide.communications;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the streamed XML readers: a StAX scanner over a StreamReader or an InputStream, moved
 * forward element by element. The scanner starts before the first event; scanToNextElement stops
 * on each start and end tag.
 */
public abstract class AbstractXMLStreamReader {

	protected StreamReader fStreamReader;
	protected XMLStreamReader fScanner;
	private InputStream fInputStream;
	// set when reading an element's text stopped on a nested start tag, which the next event then is
	private boolean fHoldEvent;
	// read position inside the current text event, for getNextDelimitedStringFromText
	private int fTextOffset;

	public AbstractXMLStreamReader(StreamReader sr) throws Exception {
		fStreamReader = sr;
		initXMLReader(sr.getInputStream());
	}

	public AbstractXMLStreamReader(InputStream is) throws Exception {
		initXMLReader(is);
	}

	/**
	 * (Re)starts the scanner on the given stream; a scanner already open is closed first.
	 */
	protected void initXMLReader(InputStream is) throws Exception {
		if (fScanner != null)
			fScanner.close();

		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		fInputStream = is;
		fScanner = factory.createXMLStreamReader(is);
		fHoldEvent = false;
		fTextOffset = 0;
	}

	public void close() throws Exception {
		try {
			if (fScanner != null)
				fScanner.close();
		} finally {
			if (fStreamReader != null)
				fStreamReader.close();
			else if (fInputStream != null)
				fInputStream.close();
		}
	}

	public boolean hasNextXmlEvent() throws Exception {
		return fHoldEvent || fScanner.hasNext();
	}

	public int nextXmlEvent() throws Exception {
		fTextOffset = 0;
		if (fHoldEvent) {
			fHoldEvent = false;
			return fScanner.getEventType();
		}

		return fScanner.next();
	}

	/**
	 * Moves to the next start or end tag; false at the end of the document.
	 */
	public boolean scanToNextElement() throws Exception {
		while (hasNextXmlEvent()) {
			int event = nextXmlEvent();
			if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT)
				return true;
		}

		return false;
	}

	/**
	 * Moves to the next start or end tag and tells whether it is a start tag of that name.
	 */
	public boolean nextElementIsNamed(String name) throws Exception {
		return scanToNextElement() && isStartElement(name);
	}

	public String getCurrentElementName() {
		if (isStartElement() || isEndElement())
			return fScanner.getLocalName();

		return null;
	}

	/**
	 * The text of the start tag the scanner is on; the scanner ends on its end tag (or on a nested
	 * start tag, which the next event then is).
	 */
	public String getCurrentElementText() throws Exception {
		if (!isStartElement())
			return null;

		StringBuilder sb = new StringBuilder();
		while (fScanner.hasNext()) {
			int event = fScanner.next();
			if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
					|| event == XMLStreamConstants.SPACE || event == XMLStreamConstants.ENTITY_REFERENCE)
				sb.append(fScanner.getText());
			else if (event == XMLStreamConstants.END_ELEMENT)
				break;
			else if (event == XMLStreamConstants.START_ELEMENT) {
				fHoldEvent = true;
				break;
			}
		}

		return sb.toString();
	}

	public boolean isStartElement() {
		return !fHoldEvent && fScanner.getEventType() == XMLStreamConstants.START_ELEMENT;
	}

	public boolean isStartElement(String name) {
		return isStartElement() && name.equals(fScanner.getLocalName());
	}

	public boolean isEndElement() {
		return !fHoldEvent && fScanner.getEventType() == XMLStreamConstants.END_ELEMENT;
	}

	public boolean isEndElement(String name) {
		return isEndElement() && name.equals(fScanner.getLocalName());
	}

	public boolean isEndOfDocument() {
		return fScanner.getEventType() == XMLStreamConstants.END_DOCUMENT;
	}

	/**
	 * Reads the text of the current element piece by piece: the next part up to the delimiter, or
	 * null when the text is used up. A part longer than maxLen is an error.
	 */
	public String getNextDelimitedStringFromText(char delim, int maxLen) throws Exception {
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		while (!fHoldEvent && isText(fScanner.getEventType())) {
			int start = fScanner.getTextStart();
			int length = fScanner.getTextLength();
			char[] text = fScanner.getTextCharacters();
			while (fTextOffset < length) {
				char c = text[start + fTextOffset++];
				found = true;
				if (c == delim)
					return checkLength(sb, maxLen);

				sb.append(c);
			}
			nextXmlEvent();
		}

		if (!found)
			return null;

		return checkLength(sb, maxLen);
	}

	private static String checkLength(StringBuilder sb, int maxLen) throws Exception {
		if (sb.length() > maxLen)
			throw new Exception("Delimited string longer than " + maxLen + " characters");

		return sb.toString();
	}

	private static boolean isText(int event) {
		return event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
				|| event == XMLStreamConstants.SPACE;
	}
}
