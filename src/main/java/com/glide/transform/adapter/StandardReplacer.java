package com.glide.transform.adapter;

import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;
import com.glide.transform.adapter.exceptions.InvalidReplaceReferenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Iterates over all Replace References, represented by ReplaceReference instances, and replaces them with an appropriate value
 * passed into a parameter for this class.
 * <p>
 * This Replacer can be instantiated normally or send Escape Sequences that affect what is replaced and what replace references are
 * found.
 * </p>
 */
class StandardReplacer {

    /**
     * This covers the escaped forms \$ and \., which stand for a literal '$' and '.' in prefixes,
     * trails and the final output.
     */
    static final UnEscaper UNESCAPER = new UnEscaper(new String[][]{{"$", "\\$"}, {".", "\\."}});


    /**
     * The split is on every '$' not preceded by a backslash, so \$ stays literal text. "Hi $1 and
     * ${name}!" splits into "Hi ", "1 and " and "{name}!".
     */
    private static final Pattern SPLIT_ON_$_PATTERN = Pattern.compile("(?<!\\\\)\\$");

    private String fPrefix;
    private final Map<String, ?> fParameters;
    private final List<ReplaceReference> fReplaceReferences;

    /**
     * Creates a Replacer that will use replace the replace reference with the values extracted from the provide <code>parameters</code>.
     *
     * @param value the value containing replacement reference
     * @param parameters Map of key/value pairs used to replace Replace References.
     * @throws InvalidReplaceReferenceException when ReplaceReferences are malformed.
     * @throws InvalidEscapeCharacterException when EscapeSequences are malformed.
     */

    StandardReplacer(String value, Map<String, ?> parameters) throws InvalidReplaceReferenceException, InvalidEscapeCharacterException {
        fParameters = parameters;
        fReplaceReferences = value != null ? initReplaceReferences(value) : initReplaceReferences("");
    }

    /**
     * Iterates through the value and identifies Replace References.
     *
     * @param replaceReference String that needs to be parsed for Replace References
     * @return List of ReplaceReferences found in the string.
     * @throws InvalidReplaceReferenceException If there are problems converting the string to Replace Indexes.
     * @throws InvalidEscapeCharacterException When the replaceReference contains incomplete or invalid escape characters.
     */
    private List<ReplaceReference> initReplaceReferences(String replaceReference) throws InvalidReplaceReferenceException,
            InvalidEscapeCharacterException {
        List<ReplaceReference> replaceReferences = new ArrayList<ReplaceReference>();
        // A leading '$' yields an empty first segment, which gives an empty prefix. An empty value
        // yields one empty segment, so fPrefix is never left null.
        String[] ref = SPLIT_ON_$_PATTERN.split(replaceReference);
        for (String r : ref) {
            // The first segment is the literal prefix. Every later segment starts with a reference
            // and is parsed as one.
            if (fPrefix == null) {
                fPrefix = UNESCAPER.unescape(r);
            } else {
                replaceReferences.add(new ReplaceReference(r));
            }
        }
        return replaceReferences;
    }

    /**
     * Replaces Replace References, contained in value passed in at construction time, with their values from parameter map and
     * groups that were provided in this method's parameters.
     *
     * @param groups list of groups that were formed when this matches its pattern
     * @return a string representing the original string with all ReplaceReferences replaced with their values.
     * @throws InvalidEscapeCharacterException When the replaceReference contains incomplete or invalid escape characters.
     */
    String replace(List<String> groups) throws InvalidEscapeCharacterException {
        // The capacity of 20 chars per reference is only a sizing hint.
        StringBuilder product = new StringBuilder(fPrefix.length() + (fReplaceReferences.size() * 20)).append(fPrefix);
        for (ReplaceReference replaceReference : fReplaceReferences) {
            // named parameters take precedence over numbered groups
            Object p = fParameters.get(replaceReference.getId());
            if (p != null) {
                replaceReference.getReplaceValue(p.toString(), product);
            } else {
                if (StringUtils.isNumeric(replaceReference.getId())) {
                    int id = Integer.parseInt(replaceReference.getId());
                    // A numbered reference past the end of the group list resolves to "". Its
                    // trail is still appended.
                    replaceReference.getReplaceValue((id < groups.size() ? groups.get(id) : ""), product);
                } else {
                    // A named reference absent from the parameters also resolves to "".
                    replaceReference.getReplaceValue("", product);
                }
            }
        }

        // The whole output is unescaped once more, including text taken from parameters and
        // groups.
        return UNESCAPER.unescape(product.toString());
    }

}
