package com.glide.util;

import org.apache.commons.lang.NotImplementedException;

/**
 * Simple poller that prints to the log when percentage completed increments by a value
 */
public class PercentLogPoller implements IPoller {

    private String fName;
    private int fPctIncrement;
    private long fSize;
    private long fCurrent;
    private int fLastPct;

    /**
     * Constructs a poller that prints to log when percent completion
     * increments by the given percentage
     *
     * @param name the name to print for the task
     * @param pctIncrement  the percentage increment
     */
    public PercentLogPoller(String name, int pctIncrement) {
        fName = name;
        fPctIncrement = pctIncrement;
    }

    /**
     * Constructs a poller that prints to log when percent completion
     * increments by 1
     *
     * @param name the name to print for the task
     */
    public PercentLogPoller(String name) {
        this(name, 1);
    }

    /**
     * max must be non-zero before increment is called, or the percent division throws
     * ArithmeticException.
     */
    @Override
    public void begin(long max) {
        fSize = max;
        com.glide.util.Log.info(fName + ": starting");
    }

    @Override
    public boolean increment() {
        return increment(1L);
    }

    public boolean increment(long inc) {
        // inc is added without checks, so a negative value lowers the count.
        fCurrent += inc;
        return incremented();
    }

    @Override
    public void cancel() {
        throw new NotImplementedException("PercentLogPoller.cancel() is not implemented");
    }

    @Override
    public void complete() {
        throw new NotImplementedException("PercentLogPoller.complete() is not implemented");
    }

    @Override
    public long getCurrent() {
        return fCurrent;
    }

    @Override
    public long getMax() {
        return fSize;
    }

    private boolean incremented() {
        // The product is computed in long so large counts do not overflow int. For example, 37 of
        // 200 gives 18.
        int pct = (int) ((100L * fCurrent) / fSize);

        // A line is logged only after the percent grows by at least fPctIncrement. With increment
        // 10 and last 20, reaching 37 logs 37, and the next line needs 47.
        if (pct < (fLastPct + fPctIncrement)) {
            return false;
        }

        fLastPct = pct;
        com.glide.util.Log.info(fName + ": " + pct + "%");

        // Returns false whether or not a line was logged.
        return false;
    }
}
