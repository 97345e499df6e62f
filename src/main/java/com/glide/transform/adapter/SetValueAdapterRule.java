package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jsoup.helper.Validate;

/**
 * An immutable instance of an AdapterRule
 *
 *
 */
public class SetValueAdapterRule extends AdapterRule implements ISymbolicAdapterRule {

    private final String fValueToSet;
    private final boolean fIsSymbol;
    private final boolean fOverwriteExistingValue;


    public SetValueAdapterRule(String name, String valueToSet, boolean isSymbol, boolean overwriteExistingValue) {
        this(name, valueToSet, isSymbol, overwriteExistingValue, null);
    }

    /**
     * Creates an instance with the specified values, in conjunction with the display value and unique id.
     *
     * @param name display value
     * @param valueToSet value to force on the converter result
     * @param isSymbol is this a symbol we should lookup
     * @param overwriteExistingValue whether a non-empty existing value is replaced
     * @param id unique identifier
     */
    public SetValueAdapterRule(String name, String valueToSet, boolean isSymbol, boolean overwriteExistingValue, String id) {
        super(id, name);
        fValueToSet = valueToSet;
        fIsSymbol = isSymbol;
        fOverwriteExistingValue = overwriteExistingValue;
        // In symbol mode the value is the parameter-map key, so it must not be null.
        if(fIsSymbol) {
            Validate.notNull(fValueToSet, "Set value can not be null when symbol");
        }
    }

    /**
     * Returns the type of this rule.
     *
     * @return the rule type
     */
    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.SET_VALUE;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
        fieldsMap.put("adapterRuleType", getRuleType().toString());
        fieldsMap.put("valueToSet", fValueToSet);
        fieldsMap.put("isSymbol", String.valueOf(fIsSymbol));
        fieldsMap.put("overwriteExistingValue", String.valueOf(fOverwriteExistingValue));
        return fieldsMap;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult input) {
        // An empty existing value counts as absent, so it is filled in even when overwriting is
        // off.
        if (!fOverwriteExistingValue && input.getValue() != null && !input.getValue().toString().isEmpty()) {
            return input;
        }

        // In symbol mode a key missing from the parameters sets the value to null, and the result
        // is still marked as matched.
        Object obj = fIsSymbol ? input.getParameters().get(fValueToSet) : fValueToSet;

        input.setValue( obj == null ? null : obj.toString());
        input.setMatched(true);
        return input;
    }

    @Override
    public boolean hasSymbol() {
        return fIsSymbol;
    }

    @Override
    public Set<String> getSymbols() {
        // This returns the single value even when it is not a symbol.
        return Collections.singleton(fValueToSet);
    }

    @Override
    public SetValueAdapterRule withNewSymbols(Map<String, String> withNewSymbols) {
        Preconditions.checkArgument(withNewSymbols.size() == getSymbols().size(), "Unexpected number of new symbols");
        // The map must hold exactly one entry, keyed by the current value. If that key is missing,
        // get returns null, and a symbol rule then fails the constructor's notNull check.
        return new SetValueAdapterRule(fName, withNewSymbols.get(getSymbols().iterator().next()), fIsSymbol, fOverwriteExistingValue);
    }

}
