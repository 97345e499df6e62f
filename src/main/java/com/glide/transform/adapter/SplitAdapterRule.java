/*
 * Splits the current value on a literal delimiter and passes the pieces to a StandardReplacer,
 * which builds the output string from the replace pattern. Index 0 of the list holds the whole
 * input and the pieces start at index 1, so $1 refers to the first piece. The split pattern and a
 * replacer with no parameters are built on first use. A fresh replacer is built on each call whose
 * result carries parameters, so that named references can resolve against them.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;
import com.glide.transform.adapter.exceptions.InvalidReplaceReferenceException;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An immutable instance of an AdapterRule.
 *
 *
 */
public class SplitAdapterRule extends AdapterRule {

    private final AdapterRuleType fAdapterRuleType = AdapterRuleType.SPLIT;
    /**
     * simple string value to delimit by, converted to regex pattern with Pattern.quote
     */
    private final String fDelimiter;
    
    /**
     * Replace expression whose $n references point into the list built in evaluate0.
     */
    private final String fReplacePattern;

    private transient StandardReplacer fStandardReplacer;
    /**
     * Written after fStandardReplacer, so a thread that reads a non-null pattern also sees the
     * cached replacer.
     */
    private transient volatile Pattern fSplitPattern;


    SplitAdapterRule() {
        fDelimiter = null;
        fReplacePattern = null;
        
    }

    public SplitAdapterRule(String name, String delimiter, String replacePattern) {
        this(name, delimiter, replacePattern, null);
    }

    
    public SplitAdapterRule(String name, String delimiter, String replacePattern, String id) {
        super(id, name);
        fDelimiter = delimiter;
        fReplacePattern = replacePattern;
    }

    @Override
    public AdapterRuleType getRuleType() {
        return fAdapterRuleType;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
        fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
        fieldsMap.put("delimiter", fDelimiter);
        fieldsMap.put("replacePattern", fReplacePattern);
        return fieldsMap;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result) throws InvalidReplaceReferenceException, InvalidEscapeCharacterException {
        if (result.getValue() == null) {
            return result;
        }

        if (fSplitPattern == null) {
            //standard replacer only needs to waste time once... only gets reconstructed if the matching part has variables from the input map
            fStandardReplacer = new StandardReplacer(fReplacePattern, Collections.<String, String>emptyMap());
            // Pattern.quote makes the delimiter literal, so "." splits only on dots; a null
            // delimiter compiles an empty pattern.
            fSplitPattern = Pattern.compile(fDelimiter == null ? "" : Pattern.quote(fDelimiter));
        }

        List<String> values = new ArrayList<String>();
        values.add(result.getValue().toString());

        if (StringUtil.nil(fDelimiter)) {
            // With no delimiter, both $0 and $1 give the whole input.
            values.add(result.getValue().toString());
        } else {
            // Pattern.split drops trailing empty strings: "a,b," split on "," gives a and b, so $3
            // finds no element and StandardReplacer substitutes an empty string.
            values.addAll(Arrays.asList(fSplitPattern.split(result.getValue().toString())));
        }


        // Named parameters take precedence over numbered pieces in StandardReplacer, so a
        // non-empty map needs its own replacer.
        Map<String, ?> m = result.getParameters();

        //set the value as the replacer with the correct map
        result.setValue((m.isEmpty() ? fStandardReplacer : new StandardReplacer(fReplacePattern, m)).replace(values));

        result.setMatched(true);
        return result;
    }

}
