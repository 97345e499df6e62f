package com.glide.transform.transformer.xml.util;

import com.glide.util.StringUtil;

/**
 * XmlNamespaceClipper - util for clipping namespaces from xml
 */
public class XmlNamespaceClipper
{
	
	/**
	 * clip the namespace prefixes if appropriate
	 */
	public static String clipNamespace(String xml)
	{
		// Input with no '<' cannot hold a tag and is returned unchanged.
		if (xml.indexOf('<') == -1 && xml.indexOf('<') == -1)
		{
			return xml;
		}
		StringBuilder xmlBuilder = new StringBuilder();
		XmlStructure xmlStructure = new XmlStructure(xml);
		XmlStructure.ElementIterator elementIterator = xmlStructure.iterator();
		while (elementIterator.hasNext())
		{
			String tag = elementIterator.getTag();
			if (isNamespacePrefixRemovable(tag))
			{
				tag = removeNamespaceFromTag(tag);
			}
			xmlBuilder.append(tag);
			xmlBuilder.append(elementIterator.getText());
		}
		return xmlBuilder.toString();
	}
	
	/**
	 * Checks if the namespace prefix in this tag is removable
	 * 
	 * The namespace prefix of the tag is removable if the tag starts with '<' followed by either '/' or a valid name
	 * start character
	 */
	private static boolean isNamespacePrefixRemovable(String tag)
	{
		int index = 0;
		index = XmlCharsUtils.skipWhitespace(tag, index);
		// also check if the tag is a tag and has a
		// valid tag name
		if (index == -1 || tag.charAt(index) != '<')
		{
			// Not a tag or no valid name
			return false;
		}
		else
		{
			index++;
			index = XmlCharsUtils.skipWhitespace(tag, index);
			// Only start tags ("<a") and end tags ("</a") qualify. "<!" and "<?" constructs keep
			// their colons.
			if (tag.charAt(index) == '/' || XmlCharsUtils.isNameStartChar(tag.charAt(index)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Remove the namespace prefixes from one xml tag
	 */
	public static String removeNamespaceFromTag(String tag)
	{
		/*
		 * Go through the tag only one time, stop as soon as all of the namespace prefixes are removed.
		 */
		StringBuilder builder = new StringBuilder();
		// fromIndex marks the first character not yet copied. offset is where the next colon
		// search starts. Colons inside attribute values only advance offset.
		int fromIndex = 0, offset = 0, colonIndex;
		while ((colonIndex = tag.indexOf(':', offset)) != -1)
		{
			if (colonInAttributeValue(tag, colonIndex, fromIndex))
			{
				offset = colonIndex + 1;
				continue;
			}
			// Walk back from the colon to the whitespace, '<' or '/' before the prefix. Text up to
			// and including it is copied, and the prefix and colon are dropped. For example,
			// "<ns:a x:b='1'>" becomes "<a b='1'>".
			int toIndex = XmlCharsUtils.skipWhitespaceBackwards(tag, colonIndex, fromIndex);
			toIndex = skipToWhitespaceOrAngleOpenBackwards(tag, toIndex, fromIndex);
			if (toIndex == -1)
			{
				// Without such a boundary the rest of the tag is copied unchanged.
				break;
			}
			builder.append(tag.substring(fromIndex, toIndex + 1));
			// Skip until past the colon
			fromIndex = offset = colonIndex + 1;
		}
		builder.append(tag.substring(fromIndex, tag.length()));
		return builder.toString();
	}
	
	/**
	 * Takes XPATH path and strips unsupported namespace from it
	 * 
	 * @param xpath - an xpath expression that can contain namespaces
	 */
	public static String stripNamespaceFromXPath(String xpath)
	{
		if (StringUtil.nil(xpath))
			return xpath;
		// Removes a prefix only right after a '/'. For example, "/ns:a//b:c" becomes "/a//c",
		// while a leading "ns:a" with no slash is kept.
		String nsPrefix = "/[^:/]*:";
		return xpath.replaceAll(nsPrefix, "/");
	}
	
	/**
	 * Checks that at the given position lies an attribute value
	 */
	private static boolean colonInAttributeValue(String tag, int colonIndex, int startIndex)
	{
		char quoteFound = 0;
		// Scans backwards from the colon. The nearest quote is remembered. Reaching '=' before
		// that quote appears again means the colon sits inside a value, as in a="x:y". Reaching
		// the same quote first means a value closed before the colon.
		for (int i = colonIndex - 1; i >= startIndex; i--)
		{
			if (quoteFound == 0)
			{
				if (tag.charAt(i) != ' ' && (tag.charAt(i) == '\"' || tag.charAt(i) == '\''))
				{
					quoteFound = tag.charAt(i);
				}
			}
			else if (tag.charAt(i) != ' ')
			{
				if (tag.charAt(i) == quoteFound)
				{
					// The colon is behind the equation => it is not an
					// attribute value
					return false;
				}
				else if (tag.charAt(i) == '=')
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Skip towards the beginning of the CharSequence, until the next character is either a whitespace, an angle open
	 * bracket or a slash. Return the position of the first such character.
	 * 
	 * @param charSequence - the CharSequence to be searched in
	 * @param fromIndex - the CharSequence index to start the search from
	 * @param toIndex - the CharSequence index to stop the search at
	 * @return -1 if this position doesn't exist, else the index of the first whitespace, angle open or slash
	 */
	private static int skipToWhitespaceOrAngleOpenBackwards(CharSequence charSequence, int fromIndex, int toIndex)
	{
		// Both bounds are inclusive and the search runs downwards, so fromIndex must be at least
		// toIndex for any match.
		for (int i = fromIndex; i >= toIndex; i--)
		{
			if (Character.isWhitespace(charSequence.charAt(i)) || charSequence.charAt(i) == '<'
					|| charSequence.charAt(i) == '/')
			{
				return i;
			}
		}
		return -1;
	}
	
}
