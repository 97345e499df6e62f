/*
 * Holds an immutable set of integer port ranges, assembled through a mutable Builder. build copies
 * the builder's TreeRangeSet into an ImmutableRangeSet, so the builder can keep changing without
 * affecting sets already built. Overlapping ranges are merged by the underlying range set, and
 * contains is a membership lookup on the result.
 */
package com.draritra.commons.networks;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

public class PortRangeSet {
    /**
     * Range.all() has no bounds, so contains returns true for every int, negative values included.
     */
    public static final PortRangeSet ALL_PORTS = PortRangeSet.builder().withRange(Range.<Integer>all()).build();

    private final ImmutableRangeSet<Integer> fRangeSet;

    private PortRangeSet(PortRangeSet.Builder builder) {
        this.fRangeSet = ImmutableRangeSet.copyOf((RangeSet) builder.fRangeSet);
    }

    public boolean contains(int port) {
        return this.fRangeSet.contains(Integer.valueOf(port));
    }

    public static PortRangeSet.Builder builder() {
        return new PortRangeSet.Builder();
    }

    public static class Builder {
        private RangeSet<Integer> fRangeSet;

        private Builder() {
            this.fRangeSet = TreeRangeSet.create();
        }

        public PortRangeSet.Builder withRange(int start, int end) {
            // Both ends are inclusive, and Guava rejects a start greater than the end with
            // IllegalArgumentException.
            return this.withRange(Range.closed(Integer.valueOf(start), Integer.valueOf(end)));
        }

        public PortRangeSet.Builder withPort(int port) {
            return this.withRange(Range.singleton(Integer.valueOf(port)));
        }

        public PortRangeSet.Builder withRange(Range<Integer> range) {
            this.fRangeSet.add(range);
            return this;
        }

        public PortRangeSet.Builder withRangeSet(RangeSet<Integer> rangeSet) {
            this.fRangeSet.addAll(rangeSet);
            return this;
        }

        public PortRangeSet build() {
            return new PortRangeSet(this);
        }
    }
}
