package com.draritra.commons.intervals;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Provides functions for working with Intervals.
 * Currently, the Point can be a 64-bit integer.
 */
public final class Interval {

    /**
     * Both constructors keep low <= high, and both ends are inclusive, so 3:3 holds exactly one
     * point.
     */
    private final Point fLow;
    private final Point fHigh;

    /**
     * Constructor.
     * @param low lowest point
     * @param high highest point (which cannot be lower than the lowest point).
     */
    public Interval(long low, long high) {
        if (high < low) {
            throw new IllegalArgumentException(MessageFormat.format(
                                    "Interval: {0,number,#} should not exceed {1,number,#}.",
                                    low, high));
        }

        fLow = new LongPoint(low);
        fHigh = new LongPoint(high);
    }

    /**
     * This works for any interval whose points are LongPoint, including results of intersect,
     * merge or rightRemainder on long-based intervals. Other Point types throw.
     */
    public long getLow() {
        if (fLow instanceof LongPoint) {
            return ((LongPoint)fLow).i;
        }
        throw new RuntimeException("Use getLowPoint instead.");
    }

    public long getHigh() {
        if (fHigh instanceof LongPoint) {
            return ((LongPoint)fHigh).i;
        }
        throw new RuntimeException("Use getHighPoint instead.");
    }

    /**
     * Transforms the passed in include intervals and exclude intervals into an include
     * interval that consists of all the included bits, minus all the excluded bits.
     * This function should work in all cases even on unsorted or overlapping intervals.
     * @param includeRanges The intervals to include, inclusive.
     * @param excludeRanges The intervals to exclude, inclusive.
     * @return A list of intervals with the excludes removed from the includes.
     */
    public static List<Interval> transformToIncludeList(List<Interval> includeRanges, List<Interval> excludeRanges)
    {
        if (includeRanges == null) {
            includeRanges = new ArrayList<>();
        }
        if (excludeRanges == null) {
            excludeRanges = new ArrayList<>();
        }
        // This sorts the caller's lists in place. removeOverlap and the single forward cursor pass
        // in removeExcludes both depend on ascending low order.
        Collections.sort(includeRanges, new IntervalComparator());
        Collections.sort(excludeRanges, new IntervalComparator());

        //Correct for overlapping and adjacent intervals
        List<Interval> in = removeOverlap(includeRanges);
        List<Interval> ex = removeOverlap(excludeRanges);

        // Both lists are now sorted, disjoint and non-adjacent, which the one-way walk in
        // removeExcludes needs.
        return removeExcludes(in, ex);
    }


    /**
     * Constructor.
     * @param low lowest point
     * @param high highest point (which cannot be lower than the lowest point).
     */
    public Interval(Point low, Point high) {
        if (high.compareTo(low) < 0) {
            throw new IllegalArgumentException(MessageFormat.format(
                                    "Interval: {0} should not exceed {1}.",
                                    low, high));
        }

        fLow = low;
        fHigh = high;
    }

    /**
     * @return the lowest point of this interval
     */
    public Point getLowPoint() {
        return fLow;
    }

    /**
     * @return the highest point of this interval
     */
    public Point getHighPoint() {
        return fHigh;
    }

    /**
     * Finds equality of points, not by simply checking == or object equality, but rather
     * by evaluating the value of the contained Points.  Null will not match.
     * @param that the interval to compare
     * @return true if the contained points match, false otherwise
     */
    @Override
    public boolean equals(Object that) {
        if ((that == null) || (!(that instanceof Interval))) {
            return false;
        }
        Interval thatInterval = (Interval) that;

        return fLow.equals(thatInterval.fLow) && fHigh.equals(thatInterval.fHigh);
    }

    /**
     * Throws a runtime exception if the incoming interval list is null, unsorted, or contains overlapping
     * intervals.
     * @param intervals an interval list
     */
    static void validateSortedAndNonOverlapping(List<Interval> intervals) {

        if (intervals == null) {
            throw new IllegalArgumentException("Null interval list not allowed.");
        }

        if (intervals.isEmpty()) {
            return;
        }

        Point lastHigh = intervals.get(0).fHigh;
        if (lastHigh == null) {
            throw new RuntimeException("Interval cannot be null");
        }

        for (int i = 1; i < intervals.size(); i++) {
            if (intervals.get(i) == null) {
                throw new RuntimeException("Interval cannot be null");
            }

            // The comparison is strict, so adjacent intervals such as 1:3 and 4:6 pass, but
            // intervals sharing a point, as in 1:3 and 3:6, are rejected.
            if (!(lastHigh.compareTo(intervals.get(i).fLow) < 0)) {
                throw new RuntimeException("Interval list is unsorted or overlapping: " + intervals.get(i-1) + " " + intervals.get(i));
            }

            lastHigh = intervals.get(i).fHigh;
        }
    }

    //Implementation detail
    static List<Interval> removeExcludes(List<Interval> includeList, List<Interval> excludeList) {
        List<Interval> result = new ArrayList<>();

        if (excludeList == null) {
            return includeList;
        }

        // With an empty exclude list the cursor never gets a current interval, so each include
        // interval is proposed whole as unsupported and copied through.
        IntervalCursor excludeCursor = new IntervalCursor(excludeList);

        for (Interval currentIncludeInterval : includeList) {
            Interval remainingIncludeInterval = currentIncludeInterval;

            // Each pass splits off a prefix of the remaining interval that is either wholly
            // excluded or wholly kept, and rightRemainder returns null once that prefix reaches
            // the high point. For example, 1:10 minus 4:6 keeps 1:3, drops 4:6, then keeps 7:10.
            while (remainingIncludeInterval != null) {
                fastForwardCursorUpTo(remainingIncludeInterval, excludeCursor);
                ProposedInterval nextSubInterval = proposeInterval(remainingIncludeInterval, excludeCursor);

                if (!nextSubInterval.isSupported) {
                    result.add(nextSubInterval.interval);
                }
                remainingIncludeInterval = remainingIncludeInterval.rightRemainder(nextSubInterval.interval);
            }
        }

        return result;
    }

    static ProposedInterval proposeInterval(Interval currentTargetInterval,
                                            IntervalCursor supporterCursor) {
        Interval intersect = currentTargetInterval.intersect(supporterCursor.currentInterval);
        if (intersect == null) {
            return new ProposedInterval(false, currentTargetInterval);
        }

        // If the supporter covers the target's low point, the overlap is a supported prefix.
        // Otherwise, after fast-forwarding, the supporter must start above the target's low, so
        // the unsupported prefix ends just before it: target 1:10 with supporter 4:6 yields 1:3.
        if (supporterCursor.currentInterval.containsLow(currentTargetInterval)) {
            return new ProposedInterval(true, intersect);
        } else {
            return new ProposedInterval(false, new Interval(currentTargetInterval.fLow,
                                                            supporterCursor.currentInterval.fLow.prevPoint()));
        }
    }

    /**
     * This skips supporters that end before the target starts. The cursor never moves back, so
     * targets must be visited in ascending order. An unstarted cursor has no current interval,
     * which counts as lying below every target, so the first call always advances it. Once
     * exhausted, the cursor stays on its last interval even if that lies below.
     */
    static void fastForwardCursorUpTo(Interval currentTargetInterval, IntervalCursor supporterCursor) {
        while (currentTargetInterval.entirelyGreaterThan(supporterCursor.currentInterval)) {
            if (supporterCursor.hasNext()) {
                supporterCursor.next();
            } else {
                break;
            }
        }
    }

    /**
     * The input must be sorted by low point. Overlapping and adjacent intervals are merged, so
     * 1:3, 2:5 and 6:8 become 1:8. A null or empty list is returned as the same object.
     */
    static List<Interval> removeOverlap(List<Interval> intervals) {
        if ((intervals == null) || intervals.isEmpty()) {
            return intervals;
        }
        List<Interval> result = new ArrayList<>();
        IntervalCursor cursor = new IntervalCursor(intervals);

        cursor.next();
        Interval lastAlreadyMergedInterval = cursor.currentInterval;
        while (cursor.hasNext()) {
            cursor.next();
            Interval mergedInterval = lastAlreadyMergedInterval.merge(cursor.currentInterval);
            if (mergedInterval == null) {
                result.add(lastAlreadyMergedInterval);
            }
            lastAlreadyMergedInterval = (mergedInterval == null) ? cursor.currentInterval : mergedInterval;
        }
        result.add(lastAlreadyMergedInterval);

        return result;
    }

    /**
     * This returns the part of this interval after the end of that one: 1:10 with 1:3 gives 4:10.
     * The result is null when that reaches or passes this high point.
     */
    Interval rightRemainder(Interval that) {
        if (that.fHigh.compareTo(this.fHigh) < 0) {
            return new Interval(that.fHigh.nextPoint(), this.fHigh);
        } else {
            return null;
        }
    }

    private static Point min(Point a, Point b) {
        return (a.compareTo(b) < 0) ? a : b;
    }

    private static Point max(Point a, Point b) {
        return (a.compareTo(b) > 0) ? a : b;
    }


    //Note:  This function creates a new object, or returns null if the intervals do not overlap.
    Interval intersect(Interval that) {
        if (that == null) {
            return null;
        }
        // For example, 1:5 and 3:8 give 3:5, while 1:2 and 4:5 give null.
        Point intersectMin = max(this.fLow, that.fLow);
        Point intersectMax = min(this.fHigh, that.fHigh);
        if (intersectMin.compareTo(intersectMax) <= 0) {
            return new Interval(intersectMin, intersectMax);
        } else {
            return null;
        }
    }

    int compareStartPoint(Interval other) {
        return this.fLow.compareTo(other.fLow);
    }

    boolean endsBeforeEndOf(Interval thatInterval) {
        return this.fHigh.compareTo(thatInterval.fHigh) < 0;
    }

    boolean entirelyGreaterThan(Interval that) {
        // A null interval counts as lying entirely below this one.
        return (that == null || (fLow.compareTo(that.fHigh)) > 0);
    }

    boolean containsLow(Interval that) {
        return (that != null) && contains(that.fLow);
    }

    boolean contains(Point point) {
        return (point.compareTo(fLow) >= 0) && (point.compareTo(fHigh) <= 0);
    }

    private Interval merge(Interval that) {
        // This assumes that starts no earlier than this, as in sorted input, and the result keeps
        // this low point. Comparing against prevPoint makes adjacent intervals merge, so 1:3 with
        // 4:6 gives 1:6.
        if (this.fHigh.compareTo(that.fLow.prevPoint()) < 0) {
            return null;
        } else {
            return new Interval(this.fLow, max(this.fHigh, that.fHigh));
        }
    }

    /**
     * Orders intervals by their low Point, then by their high Point.
     */
    static class IntervalComparator implements Comparator<Interval> {
      @Override
      public int compare(Interval o1, Interval o2) {
          int compare = o1.fLow.compareTo(o2.fLow);
          if (compare == 0) {
              return o1.fHigh.compareTo(o2.fHigh);
          }
          return compare;
      }
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0}:{1}", fLow.toString(), fHigh.toString());
    }

    static class IntervalCursor implements Iterator<Interval> {
        Iterator<Interval> iterator;
        /**
         * This is null until next is first called.
         */
        Interval currentInterval;

        IntervalCursor(List<Interval> intervals) {
            this.iterator = intervals.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Interval next() {
            this.currentInterval = iterator.next();
            return currentInterval;
        }
    }

    static class ProposedInterval
    {
        boolean isSupported;
        Interval interval;
        public ProposedInterval(boolean supported, Interval interval) {
            this.isSupported = supported;
            this.interval = interval;
        }
    }

    /**
     * This is the type of object that represents a point of an interval.  For now, it
     * is implemented as a simple long.
     */
    public static interface Point extends Comparable<Point> {
        public Point prevPoint();
        public Point nextPoint();
    }

    private static final class LongPoint implements Point {
        private final long i;

        LongPoint(long i) {
            this.i = i;
        }

        @Override
        public LongPoint prevPoint() {
            return new LongPoint(this.i - 1);
        }

        @Override
        public Point nextPoint() {
            return new LongPoint(this.i + 1);
        }

        @Override
        public int compareTo(Point o) {
            // Only LongPoint instances can be compared here; any other Point implementation throws
            // ClassCastException.
            LongPoint lp = (LongPoint)o;
            return (i < lp.i) ? -1 : ((i == lp.i) ? 0 : 1);
        }

        @Override
        public String toString() {
            return String.valueOf(i);
        }

        @Override
        public boolean equals(Object that) {
            if ((that == null) || (!(that instanceof LongPoint))) {
                return false;
            }
            LongPoint thatLongPoint = (LongPoint) that;

            return i == thatLongPoint.i;
        }
    }
}
