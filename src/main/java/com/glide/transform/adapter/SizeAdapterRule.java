/*
 * Replaces a string value with its length as an integer. Any value that is not a String, null
 * included, makes evaluation throw instead of passing through.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.Map;

@AdapterRuleId(id="cf55dc28c7333300dbf8772bf4c260bf")
public class SizeAdapterRule extends AdapterRule implements IFlowAdapterRule{

    public SizeAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
    }

    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.SIZE;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        return null;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result)
            throws AdapterRuleException {
        // instanceof is false for null, so a missing value fails here as well.
        if(!(result.getValue() instanceof String)) {
            throw new AdapterRuleException("Size transform can only be applied to strings");
        }
        // The value changes type from String to int, e.g. "abc" becomes 3.
        result.setValue(result.getStringValue().length());
        return result;
    }
}
