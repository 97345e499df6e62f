/*
 * Turns text such as "80, 8080-8085" into a set of closed integer ranges. parseRangeSet splits on
 * commas, and parseRange matches each piece against a pattern for a single number or a
 * dash-separated pair. Any piece that does not match throws IllegalArgumentException.
 */
package com.draritra.commons.networks;

import com.glide.util.StringUtil;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangeParser {

    // valid input: a single number, two numbers separated by '-' (white space allowed)
    private static final String RANGE_REX = "^\\s*(\\d+)\\s*$|^\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$";

    private static final Pattern RANGE_PATTERN = Pattern.compile(RANGE_REX);

    private RangeParser() {
    }

    /**
     * " 80 " yields the singleton [80..80] through group 1; "8080 - 8085" leaves group 1 null and
     * yields [8080..8085]. A reversed pair such as "90-80" passes the pattern but Range.closed
     * rejects it. A digit run too large for an int throws NumberFormatException, itself an
     * IllegalArgumentException.
     */
    public static Range<Integer> parseRange(String range) throws IllegalArgumentException {
        Matcher matcher = RANGE_PATTERN.matcher(range);
        if (matcher.find()) {
            final String group1 = matcher.group(1);
            if (group1 != null) {
                return Range.singleton(Integer.valueOf(group1));
            } else {
                return Range.closed(Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)));
            }
        } else {
            throw new IllegalArgumentException("Invalid range: " + range);
        }
    }

    public static RangeSet<Integer> parseRangeSet(String input) throws IllegalArgumentException {
        if (StringUtil.nil(input)) {
            throw new IllegalArgumentException("Invalid range set value: " + input);
        }
        final RangeSet<Integer> retval = TreeRangeSet.create();
        // retain empty strings or we could miss user errors like "8080-8085,"
        final String[] ranges = input.split(",", -1);
        for (String range : ranges) {
            // Overlapping pieces are merged by the TreeRangeSet, so "1-10,5-20" becomes [1..20].
            retval.add(parseRange(range));
        }
        return retval;
    }
}
