/*
 * Matches an element by local name plus an attribute holding an exact value, parsed from an
 * argument of the form @name='value'. Unlike AttributeCommand, a miss returns MARKED rather than
 * FAILED. Only a match writes SUCCEEDED into the status field inherited from ParamCommand.
 */
package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * AttributeParamCommand represents a transition to an end state when an @attribute 
 * with specific value presents in the XML stream
 * 
 *
 */
public class AttributeParamCommand extends ParamCommand {
	
	private String fAttributeName;
	private String fAttributeValue;

	public AttributeParamCommand(String tag, String attribute, int depth) {
		super(tag, depth);
		if (attribute.startsWith("@")) {
			attribute = attribute.substring(1, attribute.length());
			String[] nameValue = attribute.split("=", 2);
			fAttributeName = nameValue[0];
			// The first and last characters of the value part are dropped as quotes, so
			// "@type='book'" gives name "type" and value "book". An argument with no "=" has no
			// second part, and this line then throws.
			fAttributeValue = nameValue[1].substring(1, nameValue[1].length() - 1);
		} else {
			throw new IllegalArgumentException("Malformed attribute parameter");
		}
	}
	
	@Override
	public CommandStatus execute(XmlFragmentParser xmlStreamReader) {
		if (xmlStreamReader.getAttributeCount() >= 1) {
			if (!fTag.equals(xmlStreamReader.getLocalName())) {
				return CommandStatus.MARKED;
			}
			for (int j = 0; j < xmlStreamReader.getAttributeCount(); j++) {
				String name = xmlStreamReader.getAttributeLocalName(j);
				String value = xmlStreamReader.getAttributeValue(j);
				if (name.equals(fAttributeName) && value.equals(fAttributeValue)) {
					fCommandStatus = CommandStatus.SUCCEEDED;
					return fCommandStatus;
				}
			}
		} 
		return CommandStatus.MARKED;
	}
}
