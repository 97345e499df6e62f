package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * BasicCommand represents a transition to an end state when a start XML stream
 * tag presents in XML stream
 * 
 *
 */
public class BasicCommand implements IXPathCommand {

	private String fTag;
	/**
	 * The status is kept between calls, so a later non-matching element at another depth leaves an
	 * earlier SUCCEEDED in place.
	 */
	private CommandStatus fCommandStatus;
	/**
	 * -1 matches the tag at any depth and then takes the depth of the match
	 */
	
	private int fDepth;

	/**
	 * Create a Basic command
	 * 
	 * @param tag
	 * @param depth
	 */
	public BasicCommand(String tag, int depth) {
		fTag = tag;
		fCommandStatus = CommandStatus.NEW;
		fDepth = depth;
	}

	@Override
	public CommandStatus execute(XmlFragmentParser parser) {
        // The checks run in order. The tag at the expected depth succeeds. With depth -1 the tag
        // at any depth succeeds and pins fDepth to that depth. Any other element at the expected
        // depth marks. Everything else leaves the status unchanged.
        if(fDepth == parser.getDepth() && fTag.equals(parser.getLocalName())){
	        	fCommandStatus = CommandStatus.SUCCEEDED;
		}else if(fDepth == -1 && fTag.equals(parser.getLocalName())){
			fCommandStatus = CommandStatus.SUCCEEDED;
			fDepth = parser.getDepth();
		}else if(fDepth == parser.getDepth()) {
			fCommandStatus = CommandStatus.MARKED;
		}
        return fCommandStatus;
	}

	@Override
	public void reset() {
		fCommandStatus = CommandStatus.RESET;
	}

	@Override
	public String getName() {
		return fTag;
	}

	@Override
	public boolean mark() {
		fCommandStatus = CommandStatus.MARKED;
		return true;
	}

	@Override
	public CommandStatus getCommandStatus() {
		return fCommandStatus;
	}

	@Override
	public int getDepth() {
		return fDepth;
	}

	@Override
	public void setDepth(int depth) {
		fDepth = depth;
	}
}
