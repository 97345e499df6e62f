package com.glide.transform.transformer.xml.util;

/**
 * This class is a tool to parse through the xml structure.
 */
public class XmlStructure
{
	private final String fXml;
	
	private static final String CDATA_START = "<![CDATA[";
	
	private static final String CDATA_END = "]]>";
	
	private static final String COMMENT_START = "<!--";
	
	private static final String COMMENT_END = "-->";
	
	public XmlStructure(String xml)
	{
		super();
		fXml = xml;
	}
	
	/**
	 * @return {@link ElementIterator}
	 */
	public ElementIterator iterator()
	{
		return new ElementIterator();
	}
	
	/**
	 * The Iterator used by the {@link XmlStructure}
	 */
	public class ElementIterator
	{
		/**
		 * the current tag string that we have parsed
		 */
		private String fTagNode;
		/**
		 * the whitespace and/or tokens between two nodes
		 */
		private String fText;
		/**
		 * The current offset of the parsing process.
		 */
		private int fOffset;
		
		/**
		 * Check if there is another XML element to iterate over. This overwrites the current node and text
		 * 
		 * @return true if there is another element
		 */
		public boolean hasNext()
		{
			// Each call advances the iterator, so it must be called exactly once per element. The
			// previous tag and text are cleared even when false is returned.
			clearFields();
			String delimiter = ">";
			if (fXml == null || fOffset >= fXml.length())
			{
				return false;
			}
			int begin = fXml.indexOf('<', fOffset);
			// no more xml tag
			if (begin == -1)
			{
				return false;
			}
			// CDATA and comments may contain '>', so they end only at their own delimiter.
			if (isCDATA(fXml, begin))
			{
				delimiter = CDATA_END;
			}
			if (isComment(fXml, begin))
			{
				delimiter = COMMENT_END;
			}
			// offset to the next tag
			fOffset = begin;
			// find the delimiter, it can be the end of CDATA, the end of a comment or the end of this tag
			int end = fXml.indexOf(delimiter, fOffset);
			// end tags not found
			if (end == -1)
			{
				return false;
			}
			// Moves end to the last character of the delimiter. For example, "-->" found at 20
			// gives end 22.
			end = end + delimiter.length() - 1;
			// get the node from offset to the end of the delimiter
			fTagNode = fXml.substring(fOffset, end + 1);
			// offset to the end of the node is reached
			fOffset = end;
			
			// end already points at a '>', so this finds that same character. The text then runs
			// from after it to the next '<'.
			begin = fXml.indexOf('>', fOffset);
			fOffset = begin;
			end = fXml.indexOf('<', fOffset);
			// With no later '<' the text stays empty, and fOffset stays on the '>', so the next
			// call returns false.
			if (begin != -1 && end != -1)
			{
				fText = fXml.substring(begin + 1, end);
				fOffset = end;
			}
			return true;
		}
		
		/**
		 * clears the parsed fields
		 */
		private void clearFields()
		{
			fTagNode = "";
			fText = "";
		}
		
		/**
		 * gets the tag node
		 * 
		 * @return - the current tag node that we have parsed
		 */
		public String getTag()
		{
			return fTagNode;
		}
		
		/**
		 * gets the text
		 * 
		 * @return - the whitespace or xml tokens between the tags.
		 */
		public String getText()
		{
			return fText;
		}
	}
	
	/**
	 * Checks whether or not the given character sequence starting from atIndex is a CDATA segment
	 * 
	 * @return true if cdata found.
	 */
	private static boolean isCDATA(String fromXml, int atIndex)
	{
		return fromXml.regionMatches(atIndex, CDATA_START, 0, CDATA_START.length());
	}
	
	/**
	 * Checks whether or not the given character sequence starting from atIndex is a comment
	 * segment
	 * 
	 * @return true if comment found.
	 */
	private static boolean isComment(String fromXml, int atIndex)
	{
		return fromXml.regionMatches(atIndex, COMMENT_START, 0, COMMENT_START.length());
	}
}
