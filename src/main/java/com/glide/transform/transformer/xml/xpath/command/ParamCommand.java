/*
 * Holds the shared state for parameterized path steps: a tag and a status that subclasses read and
 * write directly, and a depth. Its own execute always reports FAILED, so a subclass must override
 * it to match anything.
 */
package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

public class ParamCommand implements IXPathCommand {

	protected String fTag;
	protected CommandStatus fCommandStatus;

	/**
	 * Create a Parameter command. This command will be extended by child command
	 * 
	 * @param tag
	 * @param depth
	 */
	public ParamCommand(String tag, int depth) {
		fTag = tag;
		fCommandStatus = CommandStatus.NEW;
		fDepth = depth;
	}

	@Override
	public CommandStatus execute(XmlFragmentParser xmlStreamReader) {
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

	/**
	 * The depth is private, unlike fTag and fCommandStatus, so subclasses reach it only through
	 * getDepth and setDepth.
	 */
	private int fDepth;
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
