package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * NumberParamCommand represents a path /aTag[0-9] transition to an end state when
 * a sub tag aTag followed by a number presents in the XML stream no matter if
 * the sub tag is a child or a grandchild of a parent tags. The order of the tag
 * in XML stream is preserved
 * 
 *
 */
public class NumberParamCommand extends ParamCommand {
	
	private int fNumber;

	/**
	 * Creates a NumberParamCommand
	 * 
	 * @param tag
	 * @param number
	 * @param depth
	 */
	public NumberParamCommand(String tag, int number, int depth) {
		super(tag, depth);
		fNumber = number;
	}

	@Override
	public CommandStatus execute(XmlFragmentParser xmlStreamReader) {
		// Elements with other names leave the status as it was.
		if (xmlStreamReader.getLocalName().equals(fTag)) {
			fCommandStatus = CommandStatus.MARKED;
			// fNumber counts down on each matching element, and reset does not restore it. The
			// command succeeds on the number-th match: for 2, the second one. A start of 0 or
			// below goes negative, so SUCCEEDED is not reached.
			fNumber--;
			if(fNumber == 0){
				fCommandStatus = CommandStatus.SUCCEEDED;
			}
		}
		return fCommandStatus;
	}
}
