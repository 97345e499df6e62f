package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable instance of an AdapterRule
 *
 *
 */
public class ReplaceAdapterRule extends AdapterRule {

    /**
     * Matches an optional leading occurrence count ($n or ${n}) followed by the replacement text.
     */
    private static final Pattern REPLACE_ADAPTER_GRAMMAR = Pattern
            .compile("^(\\$(\\d|\\{(\\d+?)})?)?(.*)");
    private final AdapterRuleType fAdapterRuleType = AdapterRuleType.REPLACE;
    private final String fMatch;
    private final String fReplace;

    private transient volatile Pattern fPattern;
    private transient String fReplaceText;
    private transient Integer fOccurrences;


    ReplaceAdapterRule() {
        super();
        fMatch = null;
        fReplace = null;
    }

    /**
     * Creates an instance with the specified values.
     *
     * @param match match value
     * @param replace replace value
     */
    public ReplaceAdapterRule(String name, String match, String replace) {
        this(name, match, replace, null);
    }

    /**
     * Creates an instance with the specified values, and display value and id.
     *
     * @param name display value
     * @param match match value
     * @param replace replace value
     * @param id unique identifier
     */
    public ReplaceAdapterRule(String name, String match, String replace, String id) {
        super(id, name);
        // The match is quoted, so it is always treated as literal text, never as a regex. A value
        // that StringUtil.nil rejects is stored as null, and evaluate0 then returns its input
        // unchanged.
        fMatch = StringUtil.nil(match) ? null : Pattern.quote(match);
        // A null replace becomes "", so init never runs the grammar matcher on null.
        fReplace = replace == null ? "" : replace;
    }

    @Override
    public AdapterRuleType getRuleType() {
        return fAdapterRuleType;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
        fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
        fieldsMap.put("match", fMatch);
        fieldsMap.put("replace", fReplace);
        return fieldsMap;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result) {
        if (fMatch == null || result.getValue() == null) {
            return result;
        }

        // Both the pattern and the parsed replacement are transient, so they are rebuilt lazily
        // here on first use, including after deserialization.
        if (fPattern == null) {
            init();
        }

        String product = result.getValue().toString();
        Matcher m = fPattern.matcher(product);
        if (!m.find()) {
            return result;
        }

        if (fOccurrences != null) {
            StringBuffer sb = new StringBuffer();
            m.reset();
            for (int i = 0; i < fOccurrences && m.find(); i++) {
                // Each pass replaces the next literal match in the original text. For example, replace "$2X"
                // with match "a" turns "aaa" into "XXa". fReplaceText goes through the regex
                // replacement syntax, so '$' and '\' in it are not taken literally.
                m.appendReplacement(sb, fReplaceText);
            }
            m.appendTail(sb);
            product = sb.toString();
        } else {
            // With no leading count, every occurrence is replaced.
            product = product.replaceAll(fMatch, fReplaceText);
        }

        result.setValue(product);
        result.setMatched(true);
        return result;
    }

    /**
     * The replacement is split into an optional count and the text. "$2abc" gives 2 occurrences
     * and "abc", "${12}abc" gives 12 and "abc", and "abc" alone leaves fOccurrences null. Every
     * part of the grammar is optional, so find() succeeds on any input.
     */
    private void init() {
        Matcher replaceAdapterMatcher = REPLACE_ADAPTER_GRAMMAR.matcher(fReplace);
        if (replaceAdapterMatcher.find()) {
            // group(2) is either a single digit or "{n}". The braced form is what allows counts
            // above 9.
            if (replaceAdapterMatcher.group(2) != null && !replaceAdapterMatcher.group(2).isEmpty()) {
                fOccurrences = replaceAdapterMatcher.group(2).startsWith("{") ? Integer.parseInt(replaceAdapterMatcher.group(3)) :
                            Integer.parseInt(replaceAdapterMatcher.group(2));
            }
            fReplaceText = replaceAdapterMatcher.group(4);
        }
        // Set last, so a thread that sees the pattern also sees the parsed replacement.
        fPattern = Pattern.compile(fMatch);
    }
}
