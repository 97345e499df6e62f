package com.glide.transform.adapter;

import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;
import com.glide.transform.adapter.exceptions.InvalidReplaceReferenceException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This class represents a ReplaceReference used by the {@link StandardReplacer}. It is to be used by the replacer instance, not as
 * a standalone. It represents an individual ReplaceReference found in a replace expression, some having derived from a group match
 * such as $2[1-3].
 * </p>
 * <p>
 * It has a string id attached to it, which is the group number or a custom named parameter. It also stores beginning and end indexes
 * if applicable. It also stores a trailing String if applicable. The trailing is any Strings that were not matched up to the next
 * index, or the end of the String.
 * </p>
 *
 *
 */
class ReplaceReference {

    /**
     * Matches valid Replace Reference starting points
     */
    private static final Pattern STANDARD_REPLACE_GRAMMER = Pattern
            .compile("^(-?)(\\[(\\d+)?(-?)(\\d+)?](-?))?(\\d|\\{(\\w+?)})(.*)");
    private String fId;
    private Integer fBeginIndex;
    private Integer fEndIndex;
    private boolean fTrimWhitespaceFromReferencedPart;
    private boolean fTrimWhitespaceFromSubString;
    private String fTrail;

    /**
     * Creates a new instance that stores and works with the data in the provided replaceReferenceValue string.
     *
     * @param replaceReferenceValue the string value that has been parsed to represent a Replace Reference.
     * @throws InvalidReplaceReferenceException when the replaceReferenceValue is invalid
     * @throws InvalidEscapeCharacterException When the replaceReferenceValue contains incomplete or invalid escape characters.
     */


    ReplaceReference(String replaceReferenceValue) throws InvalidReplaceReferenceException, InvalidEscapeCharacterException {

        // Grammar: an optional leading '-', then an optional [begin-end] range, an optional '-'
        // after it, then a one-digit or {named} id, then the trail. "-[2-5]-{name} x" trims the
        // value, takes chars 2 to 5, trims that substring, uses id "name" and keeps the trail "
        // x".
        Matcher matcher = STANDARD_REPLACE_GRAMMER.matcher(replaceReferenceValue);
        if (!matcher.find())
            throw new InvalidReplaceReferenceException("Malformed replace index, does not match replace reference grammar: $" + replaceReferenceValue);
        if (groupExists(matcher, 1)) {
            fTrimWhitespaceFromReferencedPart = true;
        }
        if (groupExists(matcher, 6)) {
            fTrimWhitespaceFromSubString = true;
        }
        // id is either a named reference ${id} or a single digit such as $1
        fId = matcher.group(7).startsWith("{") ? matcher.group(8) : matcher.group(7);
        try {
            if (groupExists(matcher, 3)) {
                fBeginIndex = Integer.parseInt(matcher.group(3));
            }
            if (groupExists(matcher, 5)) {
                fEndIndex = Integer.parseInt(matcher.group(5));
            }
        } catch (NumberFormatException e) {
            // Reached when index digits exceed the int range.
            throw new InvalidReplaceReferenceException("Malformed replace index, an index value is too large to parse: $" + replaceReferenceValue);
        }

        if (groupExists(matcher, 4)) {// if there is a separator (i.e. [0-1])
            // With a separator, a missing begin means 0 and a missing end means the end of the
            // string. "[-3]" gives 0..3 and "[2-]" gives 2..end. "[-]" is rejected.
            if (fBeginIndex == null && fEndIndex == null) {
                throw new InvalidReplaceReferenceException("Malformed replace index, replace index has no indexes: $" + replaceReferenceValue);
            }
            if (fBeginIndex == null) {
                fBeginIndex = 0;
            }
            if (fEndIndex != null && fBeginIndex > fEndIndex) {
                throw new InvalidReplaceReferenceException("Start Index is Larger than the End Index: $" + replaceReferenceValue);
            }
        } else {
            // Without a separator, "[2]" selects the single character at 2 (begin 2, end 3). With
            // no brackets, both stay null and the whole value is used.
            if (fBeginIndex != null && fEndIndex == null) {
                fEndIndex = fBeginIndex + 1;
            }
        }

        // The trail is unescaped here, so \$ and \. in it come out as literal characters.
        fTrail = StandardReplacer.UNESCAPER.unescape(matcher.group(9));
    }

    private static boolean groupExists(Matcher m, int group) {
        return m.group(group) != null && !m.group(group).isEmpty();
    }

    String getId() {
        return fId;
    }

    Integer getBeginIndex() {
        return fBeginIndex;
    }

    Integer getEndIndex() {
        return fEndIndex;
    }

    public String getTrail() {
        return fTrail;
    }

    /**
     * returns a replace value determined by the begin and end indexes.
     *
     * @param string the source string used to determine the substring
     * @param sb StringBuilder used to append onto
     */
    void getReplaceValue(String string, StringBuilder sb) {
        // The whole value is trimmed before indexing, so indexes count from the first
        // non-whitespace character.
        if (fTrimWhitespaceFromReferencedPart) {
            string = string.trim();
        }
        // A begin index at or past the end of the value leaves the value whole.
        if (fBeginIndex != null && fBeginIndex < string.length()) {
            int end = fEndIndex == null ? string.length() : Math.min(fEndIndex, string.length());
            string = string.substring(fBeginIndex, end );
            if (fTrimWhitespaceFromSubString) {
                string = string.trim();
            }
        }

        sb.append(string).append(fTrail);
    }
}
