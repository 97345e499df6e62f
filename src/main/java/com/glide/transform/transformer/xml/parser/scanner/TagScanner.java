package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;
import com.glide.transform.transformer.xml.util.XmlCharsUtils;

/**
 * TagScanner - is the scanner that gets the control immediately after '<' was scanned. Contains sub scanners for all
 * possible tag types (start element tag, end element tag, processing instruction tag, comments)
 */
public class TagScanner
	implements Scanner
{
	private XmlFragmentParserState fStatus;
	private XmlFragmentParserState fGlobalStatus;
	// start position of the element
	private int fStartOffset;
	// scanned elements number
	private int fCountChars;
	private Scanner fScanner;
	private XmlObject fOutput;
	
	TagScanner(XmlFragmentParserState status, int startOffset)
	{
		fStatus = status;
		fGlobalStatus = status;
		fStartOffset = startOffset;
		fCountChars = 0;
	}
	
	/*
	 * @see Scanner#isDone()
	 */
	@Override
	public boolean isDone()
	{
		// Done when the sub scanner is done, or when constructed in
		// STATE_AFTER_PROCESSING_INSTRUCTIONS, a state scan() never assigns.
		return ((fScanner != null) && fScanner.isDone()) || (fStatus == XmlFragmentParserState.STATE_AFTER_PROCESSING_INSTRUCTIONS);
	}
	
	/*
	 * @see Scanner#getStatus()
	 */
	@Override
	public XmlFragmentParserState getStatus()
	{
		// Before any sub scanner is chosen this is the state given to the constructor, because
		// fGlobalStatus only changes together with fScanner.
		return (fScanner != null) ? fScanner.getStatus() : fGlobalStatus;
	}
	
	/*
	 * @see Scanner#scan(char)
	 */
	@Override
	public void scan(char c)
	{
		// Every character is counted, including skipped spaces, so the end offset is fStartOffset
		// plus this count. For example, start 10 after 4 characters gives 14.
		fCountChars++;
		
		switch (fStatus)
		{
			// right after tag open '<'
			case STATE_TAG_OPEN:
				if (c == '?')
				{
					fStatus = XmlFragmentParserState.STATE_IN_PROCESSING_INSTRUCTIONS;
					fScanner = new ProcessingInstructionScanner(fStatus);
				}
				else if (c == '!')
				{
					fStatus = XmlFragmentParserState.STATE_AFTER_EXCLAMATION;
					fScanner = new ExclamationScanner(fStatus);
				}
				else if (c == '/')
				{
					fStatus = XmlFragmentParserState.STATE_IN_END_TAG;
					fGlobalStatus = XmlFragmentParserState.STATE_IN_END_TAG;
					fScanner = new SimpleTagScanner(fStatus, false);
				}
				else if (c == ' ')
				{
					// skip whitespaces
				}
				else if (XmlCharsUtils.isNameStartChar(c))
				{
					fStatus = XmlFragmentParserState.STATE_IN_BEGIN_TAG;
					fGlobalStatus = XmlFragmentParserState.STATE_IN_BEGIN_TAG;
					fScanner = new SimpleTagScanner(fStatus, true);
					// A name start character is already part of the tag name, so it is passed on.
					// The '?', '!' and '/' markers are not passed on.
					fScanner.scan(c);
				}
				else
				{
					throwUnexpectedIdentifier(c + "; unexpected");
				}
				break;
			case STATE_IN_PROCESSING_INSTRUCTIONS:
			case STATE_AFTER_EXCLAMATION:
			case STATE_IN_BEGIN_TAG:
			case STATE_IN_END_TAG:
			case STATE_IN_COMMENTS:
				// These states are only reached after a sub scanner was created, so fScanner is
				// set here.
				fScanner.scan(c);
				break;
			default:
				break;
		}
		
		// check if sub scanner has been finished
		if ((fScanner != null) && fScanner.isDone())
		{
			// remember the output
			fOutput = fScanner.getOutput();
			
			// base field processing (setting start and end offset)
			if (fScanner instanceof SimpleTagScanner)
			{
				// Moving fStatus out of the delegating states makes later characters fall to the
				// default branch for simple tags.
				if (((SimpleTagScanner)fScanner).isStartTag())
				{
					fOutput.setEvent(XmlFragmentParserState.EVENT_START_ELEMENT);
					fStatus = XmlFragmentParserState.STATE_AFTER_BEGIN_TAG;
				}
				else
				{
					fOutput.setEvent(XmlFragmentParserState.EVENT_END_ELEMENT);
					fStatus = XmlFragmentParserState.STATE_AFTER_TAG_CLOSE;
				}
			}
			fOutput.setStartOffset(fStartOffset);
			fOutput.setEndOffset(fStartOffset + fCountChars);
		}
	}
	
	/*
	 * @see Scanner#getOutput()
	 */
	@Override
	public XmlObject getOutput()
	{
		// Can be called mid-scan. The start offset is applied, but the end offset is only set once
		// the sub scanner is done.
		if ((fScanner != null) && (fScanner.getOutput() != null))
		{
			// always take the latest output of the sub scanner
			fOutput = fScanner.getOutput();
			fOutput.setStartOffset(fStartOffset);
		}
		return fOutput;
	}
	
	/*
	 * @see Scanner#resetOffset(int)
	 */
	@Override
	public void resetOffset(int index)
	{
		fStartOffset = index;
		// Using -1 means the next scan() brings the count to 0, so the character at the new index
		// adds nothing to the end offset.
		fCountChars = -1;
	}
	
	/**
	 * is currently in the start tag parsing
	 */
	public boolean isInBeginTag()
	{
		// False before any sub scanner exists, and for end tags, processing instructions and '!'
		// constructs.
		if (fScanner != null && fScanner instanceof SimpleTagScanner)
		{
			return ((SimpleTagScanner)fScanner).isStartTag();
		}
		return false;
	}
	
}
