/*
 * Splits a string value on a literal separator taken from the "separator" configuration entry. The
 * pieces are stored in order, from index 0, into a newly built string-namespace
 * ComplexObjectCollection, and that collection becomes the result value. A value that is not a
 * string is rejected.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.draritra.cobject.ComplexObjectCollection;
import com.draritra.cobject.ComplexObjectNamespace;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@AdapterRuleId(id="5684cb7bc72333003884f80bf4c260db")
public class SplitToArrayAdapterRule extends AdapterRule implements IFlowAdapterRule{
    
    /**
     * Configuration key the constructor reads the separator from.
     */
    public static String SEPARATOR = "separator";
    
    private static final String COLLECTION_NAMESPACE = "SplitToArrayAdapterRule";
    
    private static final String COLLECTION_NAME = "splittoarrayadapterrulename";
    
    
    private String fSeparator;
    
    public SplitToArrayAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
        // A missing separator becomes an empty string, whose quoted pattern matches at every
        // position, so the input is cut between each pair of characters.
        fSeparator = configParameter.get(SEPARATOR) != null ? configParameter.get(SEPARATOR).toString() : "";
    }

    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.SPLIT_TO_ARRAY;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        return null;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result)
            throws AdapterRuleException {
        // A null value also fails this check and throws.
        if(!(result.getValue() instanceof String)) {
            throw new AdapterRuleException("Split transform can only be applied to strings");
        }
        ComplexObjectCollection collection = ComplexObjectCollection.create(ComplexObjectNamespace.STRING).
                                                                     withName(COLLECTION_NAME).
                                                                     withNamespace(COLLECTION_NAMESPACE).build();
        // Quoting makes characters such as "|" literal; trailing empty pieces are dropped, so
        // "a,b,," gives a and b.
        List<String> splittedList = Arrays.asList(result.getStringValue().split(Pattern.quote(fSeparator)));
        for(int i=0; i< splittedList.size(); i++) {
            // Pieces keep their order, with piece i stored at collection index i.
            collection.setValue(i, splittedList.get(i));
        }
        if(result.getValue() != null) {
            result.setValue(collection);
        }
        return result;
    }
}
