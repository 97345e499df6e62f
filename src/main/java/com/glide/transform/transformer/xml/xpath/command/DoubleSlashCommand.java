package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * DoubleSlashCommand represents a path '//aTag' transition to an end state when
 * a sub tag aTag presents in the XML stream no matter if the sub tag is a child
 * or a grandchild of a parent tags
 * 
 *
 */
public class DoubleSlashCommand implements IXPathCommand {

	private final String fTag;
	private int fDepth;
	private CommandStatus fCommandStatus;
	/**
	 * This is the wrapped command that does the actual matching. It must be set before execute,
	 * mark, reset or setDepth, which use it without a null check. Only getName falls back to fTag.
	 */
	private IXPathCommand fXPathCommand;

	/**
	 * Creates a double slash command
	 * 
	 * @param tag
	 * @param depth
	 */
	public DoubleSlashCommand(String tag, int depth) {
		fTag = tag;
		fCommandStatus = CommandStatus.NEW;
		fDepth = depth;
	}

	@Override
	public CommandStatus execute(XmlFragmentParser xmlStreamReader) {
		// On success this command takes the wrapped depth. For example, a wrapped BasicCommand
		// built with -1 that matches at depth 3 sets this depth to 3. Non-success results leave
		// the status unchanged.
		if (fXPathCommand.execute(xmlStreamReader) == CommandStatus.SUCCEEDED) {
			fCommandStatus = CommandStatus.SUCCEEDED;
			fDepth =  fXPathCommand.getDepth();
		}
		return fCommandStatus;
	}

	@Override
	public String getName() {
		return fXPathCommand != null ? fXPathCommand.getName() : fTag;
	}

	@Override
	public CommandStatus getCommandStatus() {
		return fCommandStatus;
	}

	@Override
	public boolean mark() {
		// mark only follows the wrapped status, and returns false unless this command is MARKED
		// afterwards.
		if (fXPathCommand.getCommandStatus() == CommandStatus.MARKED) {
			fCommandStatus = CommandStatus.MARKED;
		}
		
		return (fCommandStatus == CommandStatus.MARKED);
	}

	@Override
	public void reset() {
		fCommandStatus = CommandStatus.RESET;
		// Only this depth goes back to -1. The wrapped command gets its own reset, and only
		// setDepth pushes a depth into it.
		fDepth = -1;
		fXPathCommand.reset();
	}

	public void setXPathCommand(IXPathCommand newCommand) {
		fXPathCommand = newCommand;
	}

	@Override
	public int getDepth() {
		return fDepth;
	}

	@Override
	public void setDepth(int depth) {
		fDepth = depth;
		// The wrapped command is kept at the same depth as this one.
		fXPathCommand.setDepth(depth);
	}
	
	public IXPathCommand getXPathCommand(){
		return fXPathCommand;
	}
}
