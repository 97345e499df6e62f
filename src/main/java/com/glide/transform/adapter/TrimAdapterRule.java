/*
 * Removes leading and trailing whitespace from a result's value and leaves a null value untouched.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrimAdapterRule extends AdapterRule
{
	public TrimAdapterRule(String id, String name)
	{
		super(id, name);
	}

	@Override
	public AdapterRuleType getRuleType()
	{
		return AdapterRuleType.TRIM;
	}

	@Override
	public Map<String, String> getSerializableFields()
	{
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put("adapterRuleType", this.getRuleType().toString());
		return fieldsMap;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException
	{
		if (result.getValue() != null)
			result.setValue(String.valueOf(result.getValue()).trim());

		return result;
	}
}
