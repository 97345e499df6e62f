/*
 * Records one expanded path as an optional symbol, a discarded flag and the concrete indexes
 * chosen for its wildcards. Tags join a prefix of those indexes with '-', so entries sharing
 * leading indexes can be grouped; decode and applyTag turn a tag back into indexes.
 */
package com.glide.transform.transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
* Tracks source or target path expansion tokens for idx expansion/replacement processing
*/
final class WildCardPath {
    private String fSymbol;
    private boolean fDiscarded;
    private final List<Integer> fIdxs = new ArrayList<>();

    public static final String WILDCARD = "[*]";
    private static final String TAG_DELIM = "-";

    public WildCardPath() {
        this.fSymbol = null;
    }

    public WildCardPath(WildCardPath p) {
        // Copies the index list, so copy and original change independently.
        this(p.fSymbol, p.fIdxs);
    }

    public WildCardPath(String p) {
        this.fSymbol = p;
    }

    public WildCardPath(Integer i) {
        this.fIdxs.add(i);
    }

    public WildCardPath(String p, List<Integer> idxs) {
        this.fSymbol = p;
        this.fIdxs.addAll(idxs);
    }

    public WildCardPath(List<Integer> idxs) {
        this(null, idxs);
    }

    public String getSymbol() {
        return this.fSymbol;
    }

    public void setSymbol(String pSymbol) {
        this.fSymbol = pSymbol;
    }

    /**
     * Returns the live list; caller changes show up in this path and its tags.
     */
    public List<Integer> getIndexes() {
        return this.fIdxs;
    }

    public boolean isDiscarded() {
        return fDiscarded;
    }

    public void setDiscarded(boolean pVal) {
        this.fDiscarded = pVal;
    }

    // encode a comparison key based on the indexes up to the indicated idx
    public String encodeTag(int pMaxIdx) {
        // Joins indexes 0 through pMaxIdx inclusive: [2, 0, 5] with pMaxIdx 1 gives '2-0'. A
        // pMaxIdx past the last index throws IndexOutOfBoundsException.
        return IntStream.rangeClosed(0, pMaxIdx).mapToObj(i -> String.valueOf(fIdxs.get(i))).collect(Collectors.joining(TAG_DELIM));
    }

    // extract the indexes from the tag
    public static List<Integer> decode(String pTag) {
        // Limit -1 keeps empty pieces, so a malformed tag fails in Integer.valueOf with
        // NumberFormatException instead of being trimmed; '2-0' gives [2, 0].
        return Arrays.stream(pTag.split(TAG_DELIM, -1)).map(Integer::valueOf).collect(Collectors.toList());
    }

    // copies the indexes of a tag into this object
    public void applyTag(String pCmpTag) {
        List<Integer> idxs = decode(pCmpTag);
        // An empty list takes every tag index; otherwise leading positions are overwritten and the
        // rest kept, so [2, 0, 5] with '7-8' becomes [7, 8, 5]. A tag longer than a non-empty list
        // throws.
        if (this.fIdxs.isEmpty()) {
            IntStream.range(0, idxs.size()).forEach(i -> this.fIdxs.add(idxs.get(i)));
        } else {
            IntStream.range(0, idxs.size()).forEach(i -> this.fIdxs.set(i, idxs.get(i)));
        }
    }

    @Override
    public String toString() {
        // Prints only the indexes, not the symbol or discarded flag.
        return this.fIdxs.toString();
    }
}
