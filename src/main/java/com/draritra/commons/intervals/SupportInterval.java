package com.draritra.commons.intervals;

import com.draritra.commons.intervals.Interval.IntervalCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an interval supported by a collection of other intervals.
 */
public final class SupportInterval {

    private final Interval fInterval;
    /**
     * The list is stored as given, not copied, and pieces made by chopListToBatchSize share the
     * same list instance.
     */
    private final List<Integer> fSupportedByList;

    /**
     * Constructor.
     * @param interval the interval to represent
     * @param supportedByList indices of the supporter lists that support this interval
     */
    public SupportInterval(Interval interval, List<Integer> supportedByList) {
        this.fInterval = interval;
        this.fSupportedByList = supportedByList;
    }

    /**
     * The indices of the supporter lists that support this SupportInterval's interval, where "supports"
     * means that every point in this SupportInterval's interval exists in the supporting
     * interval.
     * @return the supporting indices list
     */
    public List<Integer> getSupportedByList() {
        return fSupportedByList;
    }

    /**
     * The target interval that is to be represented
     * @return the target interval
     */
    public Interval getTargetInterval() {
        return fInterval;
    }

    /**
     * Compares incoming intervals with any number of sorted and non-overlapping lists of supporting intervals,
     * and returns a list of supporting intervals.
     * Each supporting interval will indicate if a portion of an included interval is supported by another interval.
     * Each of the supporting intervals in the output will have an equal set of supporterCursor values.
     * The return value is also sorted, non-overlapping, and comprised of consecutive intervals.
     * @param targets The initial interval list
     * @param supporters a list of more lists of supporting intervals
     * @return a list of SupportIntervals
     */
    public static List<SupportInterval> createSupportIntervals(List<Interval> targets, List<List<Interval>> supporters) {

        ArrayList<SupportInterval> ret = new ArrayList<>();

        if (targets == null) {
            targets = new ArrayList<>();
        }

        // Targets are validated here but not sorted, unlike in transformToIncludeList, so an
        // unsorted or overlapping list throws.
        Interval.validateSortedAndNonOverlapping(targets);
        List<IntervalCursor> supporterCursors = createSupporterCursors(supporters);

        for (Interval currentTargetInterval : targets) {
            // Each pass emits one prefix of the remaining target. For example, target 1:10 with
            // supporter lists [3:5] and [1:7] yields 1:2 by {1}, 3:5 by {0,1}, 6:7 by {1} and 8:10
            // by none.
            while (currentTargetInterval != null) {
                SupportInterval supportInterval = createOneSupportInterval(supporterCursors, currentTargetInterval);
                ret.add(supportInterval);

                currentTargetInterval = currentTargetInterval.rightRemainder(supportInterval.fInterval);
            }
        }

        return ret;
    }

    private static List<IntervalCursor> createSupporterCursors(List<List<Interval>> supporters) {
        if (supporters == null) {
            supporters = new ArrayList<>();
        }
        List<IntervalCursor> supporterCursors = new ArrayList<>();
        // A null supporter list is treated as empty. Its position in supporters becomes the index
        // reported in supportedByList.
        for (List<Interval> supporter : supporters) {
            if (supporter == null) {
                supporter = new ArrayList<>();
            }
            Interval.validateSortedAndNonOverlapping(supporter);
            IntervalCursor supporterCursor = new IntervalCursor(supporter);
            supporterCursors.add(supporterCursor);
        }

        return supporterCursors;
    }

    private static SupportInterval createOneSupportInterval(List<IntervalCursor> supporterCursors,
                                                    Interval currentTargetInterval) {
        Interval bestInterval = currentTargetInterval;
        List<Integer> supportedByList = new ArrayList<>();
        for (int i = 0; i < supporterCursors.size(); i++) {
            IntervalCursor supporterCursor = supporterCursors.get(i);
            Interval.fastForwardCursorUpTo(currentTargetInterval, supporterCursor);
            // Every proposal starts at the target's low point, so the one ending first is a prefix
            // of all of them. Across that prefix each supporter either covers every point or none,
            // which keeps supportedByList uniform for the whole piece.
            Interval.ProposedInterval proposedInterval = Interval.proposeInterval(currentTargetInterval, supporterCursor);
            //In the case that all intervals are the same length, picks the first one.
            //Also, assumes that the cursor does not decrement.
            bestInterval = proposedInterval.interval.endsBeforeEndOf(bestInterval) ? proposedInterval.interval : bestInterval;
            if (proposedInterval.isSupported) {
                supportedByList.add(i);
            }
        }

        return new SupportInterval(bestInterval, supportedByList);
    }

    /**
     * Transforms a list of SupportIntervals by dividing them up into SupportIntervals of a
     * maximum length.
     * @param rawResult The raw result.
     * @param batchSize The maximum size of the interval.
     * @return A list of intervals where all of the
     *         intervals are equal or smaller than the passed in largest value.
     */
    public static List<SupportInterval> chopListToBatchSize(List<SupportInterval> rawResult, long batchSize) {
        List<SupportInterval> ret = new ArrayList<>();

        for (SupportInterval supportInterval : rawResult) {
            addChoppedSupportIntervals(ret, supportInterval, batchSize);
        }

        return ret;
    }

    private static void addChoppedSupportIntervals(List<SupportInterval> ret, SupportInterval supportInterval, long batchSize) {
        Interval remainder = supportInterval.fInterval;
        while (remainder != null) {
            // batchSize must be at least 1, otherwise the probe interval's high falls below its
            // low and the constructor throws. getLow also requires long-based points. For example,
            // 1:10 with batchSize 4 gives 1:4, 5:8 and 9:10, each with the original supporter
            // indices.
            Interval intersect = remainder.intersect(new Interval(remainder.getLow(), remainder.getLow() + batchSize - 1));
            ret.add(new SupportInterval(intersect, supportInterval.fSupportedByList));
            remainder = remainder.rightRemainder(intersect);
        }

    }

    @Override
    public String toString() {
        // Output looks like "3:5:0,1", or "8:10:" when no list supports the interval.
        String ret = fInterval.toString() + ":";
        int listSize = fSupportedByList.size();
        for (int i = 0; i < listSize - 1; i++) {
            ret = ret + fSupportedByList.get(i) + ",";
        }
        if (listSize > 0) {
            ret = ret + fSupportedByList.get(listSize - 1);
        }

        return ret;
    }
}
