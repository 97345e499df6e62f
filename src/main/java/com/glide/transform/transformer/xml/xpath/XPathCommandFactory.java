package com.glide.transform.transformer.xml.xpath;

import com.glide.transform.transformer.xml.xpath.command.AttributeCommand;
import com.glide.transform.transformer.xml.xpath.command.AttributeParamCommand;
import com.glide.transform.transformer.xml.xpath.command.BasicCommand;
import com.glide.transform.transformer.xml.xpath.command.DoubleSlashCommand;
import com.glide.transform.transformer.xml.xpath.command.IXPathCommand;
import com.glide.transform.transformer.xml.xpath.command.NumberParamCommand;

/**
 * XPathCommandFactory - factory to create special xpath commands
 * 
 * support for:
 * <ul>
 * <li>attribute command</li> <li>attribute param command</li> <li>double slash command</li> <li>number param
 * command</li> <li>basic command</li>
 * </ul>
 */
public class XPathCommandFactory
{
	/**
	 * Create the required XPath command
	 * 
	 * @param pathItem - the XPath string name of the command to be created
	 * @param depth - the depth of the command
	 * @return - the created command
	 */
	public static IXPathCommand create(String pathItem, int depth)
	{
		IXPathCommand result = null;
		// An empty path item stands for "//".
		if (pathItem.equals(""))
		{
			result = new DoubleSlashCommand("//", depth);
		}
		else
		{
			if (pathItem.contains("["))
			{
				// Only text between the first '[' and the first ']' is used. "item[2]" gives a
				// number command with 2, and "item[@id='x']" gives an attribute param command with
				// "@id='x'".
				String expression = pathItem.substring(pathItem.indexOf("[") + 1, pathItem.indexOf("]"));
				pathItem = pathItem.substring(0, pathItem.indexOf("["));
				int expIndex;
				try
				{
					expIndex = Integer.parseInt(expression);
				}
				catch (NumberFormatException e)
				{
					// Any expression that is not an integer is treated as an attribute condition.
					return new AttributeParamCommand(pathItem, expression, depth);
				}
				result = new NumberParamCommand(pathItem, expIndex, depth);
			}
			else
			{
				// '@' is only checked in items without brackets.
				if (pathItem.contains("@"))
				{
					result = new AttributeCommand(pathItem, "", depth);
				}
				else
				{
					result = new BasicCommand(pathItem, depth);
				}
			}
		}
		return result;
	}
}
