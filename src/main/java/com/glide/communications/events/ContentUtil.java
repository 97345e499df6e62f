/*
 * Decides whether a MIME type can be logged as text. It accepts built-in patterns plus a
 * comma-separated list read from a property, which a change listener keeps current.
 */
package com.glide.communications.events;

import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manage content types
 */
public final class ContentUtil {
    /**
     * content types default
     */
    private static final Pattern DEFAULT_TYPES = Pattern.compile("text/[\\w]+|application/xml|application/json");

    /**
     * Append content types (comma separated)
     */
    public static final String TEXT_CONTENT_TYPES = "glide.outbound_http.text.content_types";

    static GlideProperty fUserContentTypes = new GlideProperty(TEXT_CONTENT_TYPES, "");

    private ContentUtil() {}

    /**
     * Entries are split on commas without trimming and compared exactly, so spaces after commas
     * become part of an entry.
     */
    private static Set<String> fUserTypes = new HashSet<String>(Arrays.asList(fUserContentTypes.getValue().split(",")));

    static {
        GlideProperties.registerListener(TEXT_CONTENT_TYPES, (propertyName, changedFrom, changedTo) -> {
            if (TEXT_CONTENT_TYPES.equals(propertyName)) {
                // The set is replaced whole rather than changed in place, so a lookup sees either
                // the old set or the new one.
                fUserTypes = new HashSet<String>(Arrays.asList(changedTo.split(",")));
            }
        });
    }

    /**
     * @return true if can be displayed
     */
    public static boolean isTextContent(String contentType) {
        // matches() needs the whole string to match. "text/html" passes, but "text/x-csv" fails
        // because "-" is not a word character.
        return !StringUtil.nil(contentType) && (DEFAULT_TYPES.matcher(contentType).matches() || isUserDefined(contentType));
    }

    private static boolean isUserDefined(String contentType) {
        return !StringUtil.nil(contentType) && fUserTypes.contains(contentType);
    }

}
