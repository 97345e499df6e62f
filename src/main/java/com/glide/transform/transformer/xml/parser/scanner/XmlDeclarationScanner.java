package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * XmlDeclarationScanner - is used to parse the xml declaration
 * 
 * ex: <?xml ... ?>
 */
public class XmlDeclarationScanner
	extends BasicScanner
{
	/**
	 * Starts with "x" because the 'x' was consumed before this scanner got control.
	 */
	private final StringBuilder fName = new StringBuilder("x");
	
	public XmlDeclarationScanner(XmlFragmentParserState status)
	{
		super(status);
	}
	
	/*
	 * @see Scanner#scan(char)
	 */
	@Override
	public void scan(char c)
	{
		switch (fStatus)
		{
			case STATE_IN_XML_DECLARATION:
				// we have already one 'x' char scanned so need to recheck if the 2nd char is 'm'
				if (c == 'm')
				{
					fName.append(c);
					fStatus = XmlFragmentParserState.STATE_IN_TAG_NAME;
				}
				else
				{
					throwUnexpectedIdentifier(c + " unexpected char");
				}
				break;
			case STATE_IN_TAG_NAME:
				// A space ends the name only when it is exactly "xml" or "xml-stylesheet". The
				// rest, up to "?>", is left to the delimiter scanner.
				if ((c == ' ') && (fName.toString().equals("xml") || fName.toString().equals("xml-stylesheet")))
				{
					fStatus = XmlFragmentParserState.STATE_AFTER_TAG_NAME;
					fScanner =
						new SimpleDelimiterScanner(XmlFragmentParserState.EVENT_PROCESSING_INSTRUCTION, "?>",
							XmlFragmentParserState.STATE_AFTER_TAG_NAME);
				}
				else
				{
					// Each appended character must keep the name a prefix of "xml-stylesheet".
					// "xml" is such a prefix, so both accepted names grow through here.
					if (!("xml-stylesheet".startsWith(fName.append(c).toString())))
					{
						throwUnexpectedIdentifier(c + " unexpected char");
					}
				}
				break;
			case STATE_AFTER_TAG_NAME:
				fScanner.scan(c);
				break;
			default:
				// handles unknown, already handled cases
				break;
		}
		if (fScanner != null && fScanner.isDone())
		{
			fStatus = XmlFragmentParserState.STATE_AFTER_XML_DECLARATION;
		}
	}
	
}
