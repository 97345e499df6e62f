/*
 * Matches an element by local name and the presence of a named attribute, whatever the attribute's
 * value. execute reports SUCCEEDED or FAILED as its return value only. The stored status changes
 * only through the constructor, reset and mark.
 */
package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * AttributeCommand represents a transition to an end state when an @attribute
 * presents in the XML stream
 * 
 *
 */
public class AttributeCommand implements IXPathCommand {

	private final String fTag;
	private final String fAttribute;
	/**
	 * fDepth is kept only for getDepth and setDepth; execute never reads it, so a match does not
	 * depend on depth.
	 */
	private int fDepth;
	private CommandStatus fCommandStatus;

	/**
	 * Creates an Attribute command
	 * 
	 * @param tag
	 * @param attribute
	 * @param depth
	 */
	public AttributeCommand(String tag, String attribute, int depth) {
		fTag = tag;
		fAttribute = attribute;
		fCommandStatus = CommandStatus.NEW;
		fDepth = depth;
	}

	@Override
	public CommandStatus execute(XmlFragmentParser xmlStreamReader) {
		// An element with no attributes fails at once, before its name is compared.
		if (xmlStreamReader.getAttributeCount() >= 1) {
			// Example: with tag "item" and attribute "id", <item id="3"> succeeds, while <item
			// name="x"> and <row id="3"> both fail.
			if (!fTag.equals(xmlStreamReader.getLocalName())) {
				return CommandStatus.FAILED;
			}
			for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
				String attribute = xmlStreamReader.getAttributeLocalName(i);
				if (attribute.equals(fAttribute)) {
					return CommandStatus.SUCCEEDED;
				}
			}
		}
		return CommandStatus.FAILED;
	}

	@Override
	public String getName() {
		return fTag;
	}

	@Override
	public void reset() {
		fCommandStatus = CommandStatus.RESET;
	}

	@Override
	public boolean mark() {
		fCommandStatus = CommandStatus.MARKED;
		return true;
	}

	@Override
	public int getDepth() {
		return fDepth;
	}

	@Override
	public void setDepth(int depth) {
		fDepth = depth;
	}

	@Override
	public CommandStatus getCommandStatus() {
		return fCommandStatus;
	}
}
