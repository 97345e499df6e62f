package com.glide.transform.transformer.xml.xpath.command;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;

/**
 * IXPathCommand is a finite state machine object that can be created from an
 * XPath expression
 * 
 */
public interface IXPathCommand {

	/**
	 * call execute to move the state machine
	 * 
	 * @param itgResource
	 * @return the resulting status of the state machine
	 */
	CommandStatus execute(XmlFragmentParser itgResource);

	/**
	 * reset the end state of the state machine to non-end state
	 * 
	 */
	void reset();

	/**
	 * return the name
	 * 
	 */
	String getName();
	
	/**
	 * return the CommandStatus
	 * 
	 */
	CommandStatus getCommandStatus();
	/**
	 * mark the state machine, keep the state machine scanning in multiple nodes
	 * 
	 *  return true if succeeded
	 * 
	 */
    boolean mark();
    /**
	 * return the depth
	 * 
	 */
    int getDepth();
    /**
     * This overrides the depth the command matches at. DoubleSlashCommand also passes the new
     * depth on to its wrapped command.
     */
    void setDepth(int depth);
}
