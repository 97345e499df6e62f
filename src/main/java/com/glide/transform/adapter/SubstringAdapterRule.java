/*
 * Cuts a string value down to a character range from the rule's configuration. Both positions are
 * parsed once in the constructor and applied in evaluate0 to each result passed through, with an
 * end position of 0 standing for the end of the string.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.Map;

@AdapterRuleId(id = "ff9f0e4573133300b61e66476bf6a7b0")
public class SubstringAdapterRule extends AdapterRule implements IFlowAdapterRule
{
	public static String START_INDEX = "start_index";
	public static String END_INDEX = "end_index";
	
	private int fStartIndex;
	private int fEndIndex;
	
	public SubstringAdapterRule(String id, String name, Map<String, ?> configParameter)
	{
		super(id, name);
		
		// A missing or empty setting falls back to 0. Any other text must parse as an int, or the
		// constructor throws NumberFormatException.
		fStartIndex = configParameter.get(START_INDEX) != null && configParameter.get(START_INDEX).toString().length() > 0 ? Integer.parseInt(configParameter.get(START_INDEX).toString()) : 0;
		fEndIndex = configParameter.get(END_INDEX) != null && configParameter.get(END_INDEX).toString().length() > 0 ? Integer.parseInt(configParameter.get(END_INDEX).toString()) : 0;
	}

	@Override
	public AdapterRuleType getRuleType()
	{
		return AdapterRuleType.SUBSTRING;
	}

	@Override
	public Map<String, String> getSerializableFields()
	{
		return null;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException
	{
		// A null value also fails this check, so it is rejected here as well.
		if (!(result.getValue() instanceof String))
			throw new AdapterRuleException("Substring transform can only be applied to strings");

		try
		{
		
		if (result.getValue() != null)
		{
			// With start 1 on "abcdef", an end of 0 gives "bcdef", while an end of 4 gives "bcd".
			if (fEndIndex == 0)
				result.setValue(result.getStringValue().substring(fStartIndex));
			else
				result.setValue(result.getStringValue().substring(fStartIndex, fEndIndex));
		}
		
		return result;
		
		} catch (IndexOutOfBoundsException ex) {
			throw new AdapterRuleException(ex.getMessage(), ex);
		}
	}
}
