/*
 * Replaces a ComplexObjectCollection value with the value of its element at a configured
 * zero-based index. It throws AdapterRuleException for other value types or for an index outside
 * the collection.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.draritra.cobject.ComplexObjectCollection;

import java.util.Map;

@AdapterRuleId(id = "d214f9e8c7333300dbf8772bf4c260eb")
public class GetNthItemFromArrayAdapterRule extends AdapterRule implements IFlowAdapterRule{
	
	private static final String NTH_ITEM = "nth_item";
	private int fNthItem;
	
	public GetNthItemFromArrayAdapterRule(String id, String name, Map<String, ?> configParameter) {
		super(id, name);
		// A missing nth_item gives index 0. A present one is parsed from its string form, so a
		// non-numeric entry fails here with NumberFormatException.
		this.fNthItem = configParameter.get(NTH_ITEM) != null ? Integer.parseInt(configParameter.get(NTH_ITEM).toString()) : 0;
	}

	@Override
	public AdapterRuleType getRuleType() {
		return AdapterRuleType.NTH_ITEM;
	}

	@Override
	public Map<String, String> getSerializableFields() {
		return null;
	}

	@Override
	public ConverterResult evaluate0(ConverterResult result)
			throws AdapterRuleException {
		if (!(result.getValue() instanceof ComplexObjectCollection)) {
			throw new AdapterRuleException("Get nth Item transform can only be applied to an Array");
		}

		// Valid indices run from 0 to size-1: for three elements 0, 1 and 2 pass, while -1 or 3
		// throw. An empty collection throws for every index.
		if (this.fNthItem >= 0 && this.fNthItem <= ((ComplexObjectCollection) result.getValue()).size()-1) 
			result.setValue(((ComplexObjectCollection) result.getValue()).getValue(this.fNthItem).getValue());
		else
			throw new AdapterRuleException("Index out of bounds");
		return result;
	}

}
