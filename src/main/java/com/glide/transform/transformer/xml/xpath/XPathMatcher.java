package com.glide.transform.transformer.xml.xpath;

import com.glide.transform.transformer.xml.xpath.command.DoubleSlashCommand;
import com.glide.transform.transformer.xml.xpath.command.IXPathCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * XPathMatcher execute set of commands over given path
 */
public class XPathMatcher
{
	private static final int UNKNOWN_DEPTH = -1;
	
	private int fCurrentCommandIndex;
	
	private List<IXPathCommand> fPathCommands;
	
	/**
	 * command statuses
	 */
	public enum CommandStatus
	{
		NEW, MARKED, SUCCEEDED, RESET, FAILED, COMPLETE
	}
	
	/**
	 * Create list of commands
	 * 
	 * @param requestPath - the XPath items the commands are created from
	 */
	public XPathMatcher(String[] requestPath)
	{
		// An item directly after an empty DoubleSlashCommand is nested in it instead of being
		// added. For example, ["a","","b","c"] gives a (depth 1), // (depth 2, holding b) and c
		// (unknown depth).
		fPathCommands = new ArrayList<IXPathCommand>(requestPath.length);
		int index = 0;
		boolean isDoubleSlashPath = false;
		
		while (index < requestPath.length)
		{
			IXPathCommand command =
				fPathCommands.isEmpty() ? null : fPathCommands.get(fPathCommands.size() - 1);
			//check for double slash
			if (command instanceof DoubleSlashCommand && ((DoubleSlashCommand)command).getXPathCommand() == null)
			{
				isDoubleSlashPath = true;
				IXPathCommand newCommand = XPathCommandFactory.create(requestPath[index++], UNKNOWN_DEPTH);
				((DoubleSlashCommand)command).setXPathCommand(newCommand);
			}
			else
			{
				//update depth according to double slash appearance
				int depth = (isDoubleSlashPath) ? UNKNOWN_DEPTH : index + 1;
				IXPathCommand newCommand = XPathCommandFactory.create(requestPath[index++], depth);
				fPathCommands.add(newCommand);
			}
		}
	}
	
	/**
	 * Go to next command and set it as current command
	 * 
	 * @return - the next command, or null if there is none
	 */
	public IXPathCommand nextCommand()
	{
		// The first command still NEW, RESET or MARKED becomes current. SUCCEEDED, FAILED and
		// COMPLETE commands are skipped.
		for (int i = 0; i < fPathCommands.size(); i++)
		{
			if (fPathCommands.get(i).getCommandStatus() == CommandStatus.NEW
				|| fPathCommands.get(i).getCommandStatus() == CommandStatus.RESET
				|| fPathCommands.get(i).getCommandStatus() == CommandStatus.MARKED)
			{
				fCurrentCommandIndex = i;
				return fPathCommands.get(i);
			}
		}
		return null;
	}
	
	/**
	 * assign commands of unknown depth the depth following the preceding command
	 */
	public void updateCommandsDepth()
	{
		// Unknown depths continue from the last known one. For example, [1,-1,-1,4,-1] becomes
		// [1,2,3,4,5].
		int depth = 0;
		for (IXPathCommand cmd : fPathCommands)
		{
			if (cmd.getDepth() == UNKNOWN_DEPTH)
			{
				cmd.setDepth(++depth);
			}
			else
			{
				depth = cmd.getDepth();
			}
		}
	}
	
	/**
	 * Checks whether the current command is the last one and has succeeded
	 */
	public boolean markCommand()
	{
		return isLastCommand() && fPathCommands.get(fCurrentCommandIndex).getCommandStatus() == CommandStatus.SUCCEEDED
			? true
			: false;
	}
	
	/**
	 * XPathMatcher: gets the current command
	 * 
	 * @return - the current command
	 */
	public IXPathCommand currentCommand()
	{
		// The index is 0 until nextCommand sets it, so this needs a non-empty path.
		return fPathCommands.get(fCurrentCommandIndex);
	}
	
	/**
	 * Reset the current command; for a double slash command also reset the depth of all commands
	 */
	public void resetCurrentCommand()
	{
		IXPathCommand cmd = fPathCommands.get(fCurrentCommandIndex);
		cmd.reset();
		//if DoubleSlashCommand reset depth of all commands
		if (cmd instanceof DoubleSlashCommand)
		{
			// A "//" match can sit at any depth, so every depth becomes unknown again until
			// updateCommandsDepth runs.
			resetCommandsDepth();
		}
		//move the command index one step back.
		if (fCurrentCommandIndex > 0)
		{
			// Stepping back lets the preceding command be matched again. At index 0 it stays put.
			fCurrentCommandIndex--;
		}
	}
	
	private void resetCommandsDepth()
	{
		for (IXPathCommand cmd : fPathCommands)
		{
			cmd.setDepth(UNKNOWN_DEPTH);
		}
	}
	
	/**
	 * is this the last command
	 * 
	 * @return if index equal to last command
	 */
	public boolean isLastCommand()
	{
		// With an empty command list this is never true, since size() - 1 is -1.
		return fCurrentCommandIndex == fPathCommands.size() - 1;
	}
	
}
