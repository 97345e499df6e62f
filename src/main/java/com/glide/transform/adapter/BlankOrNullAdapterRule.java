/*
 * Turns the input value into a Boolean that says whether it counts as blank, null or either, as
 * picked by the composition_type entry given at construction. evaluate0 runs one or both of the
 * private checks and overwrites the input's value with the outcome, so the original value is not
 * kept on the returned result.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.draritra.cobject.ComplexObject;

import java.util.Map;

/**
 * This adapter rule is to return True if the input value is either blank or Null based on composition type.
 */
@AdapterRuleId(id = "d6343a1073341010b61e66476bf6a7c6")
public class BlankOrNullAdapterRule extends AdapterRule implements IFlowAdapterRule {

    /**
     * configParameter must contain a composition_type entry, because calling toString on a missing
     * key throws a NullPointerException. Any value other than is_blank or is_null makes evaluate0
     * run both checks.
     */
    public BlankOrNullAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
        fCompositionType = configParameter.get(COMPOSITION_TYPE).toString();
    }

    public AdapterRuleType getRuleType() {
        return AdapterRuleType.BLANK_OR_NULL;
    }

    public Map<String, String> getSerializableFields() {
        return null;
    }

    /**
     * The same ConverterResult is changed in place and returned. For example, with a composition
     * type other than the two constants and an empty string input, the blank check returns true
     * and the null check is skipped by the short-circuit OR.
     */
    protected ConverterResult evaluate0(ConverterResult input) throws AdapterRuleException {
        Boolean returnValue;
        switch(fCompositionType) {
            case IS_BLANK:
                returnValue = isBlankCheck(input);
                break;
            case IS_NULL:
                returnValue = isNullCheck(input);
                break;
            default:
                returnValue = isBlankCheck(input) || isNullCheck(input);
                break;
        }

        input.setValue(returnValue);

        return input;
    }

    /**
     * These inputs count as blank: a zero-length String (a single space does not), a ComplexObject
     * whose data map has no fields, an Integer equal to 0 (a Long 0 is not checked) and Boolean
     * false. A null value and every other type give false.
     */
    private Boolean isBlankCheck(ConverterResult input) {
        Boolean returnValue = false;
        if (input.getValue() instanceof String && ((String)input.getValue()).isEmpty() == true) {
            returnValue = true;
        } else if (input.getValue() != null && ComplexObject.class.isAssignableFrom(input.getValue().getClass())) {
            ComplexObject inputCO = (ComplexObject)input.getValue();
            returnValue = !inputCO.asDataMap().getFields().iterator().hasNext();
        } else if (input.getValue() instanceof Integer && ((Integer)input.getValue()) == 0) {
            returnValue = true;
        } else if (input.getValue() instanceof Boolean) {
            returnValue = !((Boolean)input.getValue());
        }
        return returnValue;
    }

    /**
     * Null here means a Java null value or a ComplexObject whose isNull reports true. An empty
     * String is not null under this check.
     */
    private Boolean isNullCheck(ConverterResult input) {
        Boolean returnValue = false;
        if (input.getValue() == null) {
            returnValue = true;
        } else if (input.getValue() != null && ComplexObject.class.isAssignableFrom(input.getValue().getClass())) {
            ComplexObject inputCO = (ComplexObject)input.getValue();
            returnValue = inputCO.isNull();
        }
        return returnValue;
    }


    private String fCompositionType;

    // Operations
    public final static String IS_BLANK = "is_blank";
    public final static String IS_NULL = "is_null";

    public final static String COMPOSITION_TYPE = "composition_type";
}
