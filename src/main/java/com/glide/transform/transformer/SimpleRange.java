/*
 * Holds an inclusive integer range from min to max. Two ranges can combine when they overlap or
 * touch, and combining them gives the smallest range covering both. Ranges sort by min alone.
 */
package com.glide.transform.transformer;

public class SimpleRange implements Comparable {

    int min;
    int max;

    public SimpleRange(int min, int max) {
        if(min > max) {
            System.err.println("min is greater than max");
        }
        this.min = min;
        this.max = max;
    }

    public SimpleRange(int value) {
        this(value, value);
    }

    public SimpleRange combine(SimpleRange other) {
        if(!combinableWith(other)) {
            System.err.println("Ranges cannot be combined");
            return null;
        }
        return new SimpleRange(Math.min(min, other.min), Math.max(max, other.max));
    }

    public boolean combinableWith(SimpleRange other) {
        // Adjacent ranges count as combinable: [1,3] and [4,6] pass because 1 <= 7 and 4 <= 4,
        // giving [1,6], yet they do not overlap.
        return this.min <= other.max + 1 && other.min <= this.max + 1;
    }

    public boolean overlapsWith(SimpleRange other) {
        return this.min <= other.max && this.max >= other.min;
    }

    @Override
    public int compareTo(Object o) {
        return Integer.compare(this.min, ((SimpleRange)o).min);
    }
}
