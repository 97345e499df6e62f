/*
 * Reduces a String value to its last character; other value types raise AdapterRuleException.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.Map;

@AdapterRuleId(id = "986f47b7c7233300dbf8772bf4c260ce")
public class LastCharacterAdapterRule extends AdapterRule implements IFlowAdapterRule{
	
	/**
	 * The configuration map is accepted but not read.
	 */
	public LastCharacterAdapterRule(String id, String name, Map<String, ?> configParameter) {
		super(id, name);
	}

	@Override
	public AdapterRuleType getRuleType() {
		return AdapterRuleType.LAST_CHARACTER;
	}

	@Override
	public Map<String, String> getSerializableFields() {
		// Returns null rather than a map of fields.
		return null;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result)
			throws AdapterRuleException {
		if(!(result.getValue() instanceof String))
        {
            throw new AdapterRuleException("Last Character transform can only be applied to strings");
        } else
        {
        		// For "abc", substring(2) leaves "c". An empty string is set to "" directly, since
        		// substring(-1) would throw.
        		if (result.getStringValue().length() > 0) {
        			result.setValue(result.getStringValue().substring(result.getStringValue().length()-1));
        		} else {
        			result.setValue("");
        		}
            return result;
        }
	}
}
