package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GlideScriptable(name="GlideRegexUtil")
public class RegexUtil {
    /**
     * Group 1 captures one regex metacharacter. These are backslash, * + [ ] ( ) { } - < > $ . ? ^
     * and |.
     */
    private static final String _SPECIAL_CHARS = "([\\\\*+\\[\\](){}\\-<>\\$.?\\^|])";
    private static final Pattern SPECIAL_CHARS = Pattern.compile(_SPECIAL_CHARS);
    private static final Pattern SPECIAL_CHARS_ESCAPED = Pattern.compile("\\\\" + _SPECIAL_CHARS);

    @GlideScriptable
    public static Matcher matcher(Pattern pat, String value)
    {
        return pat.matcher(value);
    }

    /**
     * Escape special characters inside of a regex expression
     *
     * @param inStr A black box string
     * @return An escaped representation of the input string
     */
    public static String escapeRegex(String inStr)
    {
        // Inputs that StringUtil.nil accepts are returned unchanged.
        if(StringUtil.nil(inStr))
            return inStr;
        Matcher match = SPECIAL_CHARS.matcher(inStr);
        // Each metacharacter gets a leading backslash, so "a.b" becomes "a\.b".
        return match.replaceAll("\\\\$1");
    }

    /**
     * Remove escaping for special regex characters
     * @param inStr inStr
     * @return the input string with special characters unescaped
     */
    public static String unescapeRegex(String inStr)
    {
        // This reverses escapeRegex for the same characters: "a\.b" becomes "a.b". A null input
        // throws NullPointerException.
        Matcher match = SPECIAL_CHARS_ESCAPED.matcher(inStr);
        return match.replaceAll("$1");
    }

    /**
     * Builds an alternation of literal delimiters: {",", "|"} gives ",|\|". An empty array gives
     * an empty pattern, which matches at every position.
     */
    public static String buildDelimitersPattern(String[] delimiters) {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (String delim : delimiters) {
            sb.append(prefix).append(escapeRegex(delim));
            prefix = "|";
        }
        return sb.toString();
    }
}
