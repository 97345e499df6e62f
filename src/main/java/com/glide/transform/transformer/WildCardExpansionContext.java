/*
 * Pairs a rule's source path (its path) and target path (its symbol) with counts of their wildcard
 * characters and with two lists of expanded WildCardPath entries set by the caller. The lists are
 * read as parallel: findSourcesByTargetTag pairs each target with the source at the same position.
 * Tags from WildCardPath.encodeTag group entries by their leading indexes. The static helpers cut
 * a path at its n-th wildcard or fill wildcards with concrete indexes.
 */
package com.glide.transform.transformer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
* Tracks expansion of source & target paths
*/
final class WildCardExpansionContext {
    private final TransformerRule fRule;
    private final String fSrcWildPath;
    private final String fTgtWildPath;
    private List<WildCardPath> fSrcPaths = new ArrayList<>();
    private List<WildCardPath> fTgtPaths = new ArrayList<>();
    private final int fSrcWildIdxCount;
    private final int fTgtWildIdxCount;

    /**
     * A character class: each single '(', '*', '+' or ')' is one match, so 'a[*].b[*]' holds two
     * matches and '[**]' also counts as two.
     */
    public static final Pattern WILD_IDX_PATTERN = Pattern.compile("[(\\*+)]");
    /**
     * Matches a whole bracketed run of asterisks such as '[*]' or '[**]'.
     */
    public static final Pattern WILD_IDX_PATTERN_NO_BRACKETS = Pattern.compile("\\[(\\*+)\\]");

    public WildCardExpansionContext(TransformerRule pRule) {
        this.fRule = pRule;
        this.fSrcWildPath = pRule.getPath();
        this.fTgtWildPath = pRule.getSymbol();
        this.fSrcWildIdxCount = this.fSrcWildPath != null ? getIndexCount(this.fSrcWildPath, WILD_IDX_PATTERN) : 0;
        this.fTgtWildIdxCount = this.fTgtWildPath != null ? getIndexCount(this.fTgtWildPath, WILD_IDX_PATTERN) : 0;
    }

    // target-only context: no rule and no source path
    public WildCardExpansionContext(String pTargetWildPath) {
        this.fRule = null;
        this.fSrcWildPath = null;
        this.fTgtWildPath = pTargetWildPath;
        this.fSrcWildIdxCount = 0;
        this.fTgtWildIdxCount = this.fTgtWildPath != null ? getIndexCount(this.fTgtWildPath, WILD_IDX_PATTERN) : 0;
    }

    public TransformerRule getRule() {
        return fRule;
    }

    public String getSourceWildPath() {
        return fSrcWildPath;
    }

    public String getTargetWildPath() {
        return fTgtWildPath;
    }

    public int getSourceWildIdxCount() {
        return fSrcWildIdxCount;
    }

    public int getTargetWildIdxCount() {
        return fTgtWildIdxCount;
    }

    public List<WildCardPath> getSourcePaths() {
        return this.fSrcPaths;
    }

    public void setSourcePaths(List<WildCardPath> pPaths) {
        this.fSrcPaths = pPaths;
    }

    public List<WildCardPath> getTargetPaths() {
        return this.fTgtPaths;
    }

    public void setTargetPaths(List<WildCardPath> pPaths) {
        this.fTgtPaths = pPaths;
    }

    /**
     * Negative when the source has fewer wildcards than the target, zero when equal, positive
     * otherwise.
     */
    public int compareCardinality() {
        return Integer.compare(this.fSrcWildIdxCount, this.fTgtWildIdxCount);
    }

    public List<WildCardPath> findSourcesByTag(int pBaseIdx, String pTag) {
        return this.fSrcPaths.stream().filter(p -> p.encodeTag(pBaseIdx).equals(pTag)).collect(Collectors.toList());
    }

    public List<WildCardPath> findTargetsByTag(int pBaseIdx, String pTag) {
        return this.fTgtPaths.stream().filter(p -> p.encodeTag(pBaseIdx).equals(pTag)).collect(Collectors.toList());
    }

    /**
     * Needs the source list at least as long as the target list; for each target whose tag
     * matches, the source at the same position is taken.
     */
    public List<WildCardPath> findSourcesByTargetTag(int pBaseTgtIdx, String pTag) {
        List<WildCardPath> res = new ArrayList<>();
        for (int ti = 0; ti < fTgtPaths.size(); ti++) {
            WildCardPath tp = fTgtPaths.get(ti);
            if (tp.encodeTag(pBaseTgtIdx).equals(pTag)) {
               res.add(fSrcPaths.get(ti));
            }
        }
        return res;
    }

    /**
     * Distinct tags, kept in the order the targets first produce them.
     */
    public Set<String> findTargetTags(int pBaseIdx) {
        return this.fTgtPaths.stream().map(p -> p.encodeTag(pBaseIdx)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static int getIndexCount(String pPath, Pattern pPattern) {
        Matcher m = pPattern.matcher(pPath);
        int i = 0;
        while (m.find()) {
            i++;
        }
        return i;
    }

    //  finds if the run time path is part of the same wild card target root
    public boolean isFromSameWildCardTargetRoot(String pRuntimePath) {
        // ..prefix of the target wild path up to its last wildcard
        String prefix = getPathAtIndex(this.getTargetWildPath(), this.getTargetWildIdxCount()-1, WILD_IDX_PATTERN);
        // With no target wildcards the index is -1, no prefix exists and the result is false; for
        // 'a[*].b[*]' the prefix is 'a[*].b['.
        return prefix != null ? pRuntimePath.startsWith(prefix) : false;
    }

    // returns the path root at an indexed wildcard
    public static String getPathAtIndex(String pPath, int pIdx, Pattern pPattern) {
        Matcher m = getMatcherAtIndex(pPath, pIdx, pPattern);
        return (m != null) ? pPath.substring(0, m.start()) : null;
    }

    private static Matcher getMatcherAtIndex(String pPath, int pIdx, Pattern pPattern) {
        // Advances to match number pIdx, counting from 0. With fewer matches, or a negative pIdx
        // so no search ran, start() throws IllegalStateException and null is returned.
        Matcher m = pPattern.matcher(pPath);
        int i = 0;
        while (i <= pIdx && m.find()) i++;
        try {
            m.start();
            return m;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    // replaces each wildcard in sequence with the corresponding index
    public static String replaceWildCardAt(String pPath, List<Integer> pIdxs) {
        String resPath = pPath;
        // Each pass replaces the first remaining wildcard character, so indexes fill wildcards
        // left to right: 'a[*].b[*]' with [0, 1] becomes 'a[0].b[1]'. Surplus indexes change
        // nothing, and missing ones leave later wildcards in place.
        for (int i= 0, limit = pIdxs.size(); i < limit; i++) {
            Matcher m = WILD_IDX_PATTERN.matcher(resPath);
            resPath = m.replaceFirst(String.valueOf(pIdxs.get(i)));
        }
        return resPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WildCardExpansionContext block = (WildCardExpansionContext) o;
        // Equality and hash use only the two wild paths, so contexts for the same paths match
        // whatever their rule or expanded lists hold.
        return Objects.equals(fSrcWildPath, block.fSrcWildPath) && Objects.equals(fTgtWildPath, block.fTgtWildPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fSrcWildPath, fTgtWildPath);
    }

    @Override
    public String toString() {
        return "{" +
                "srcPath='" + fSrcWildPath + '\'' +
                ", tgtPath='" + fTgtWildPath + '\'' +
                ", srcPaths=" + fSrcPaths +
                ", tgtPaths=" + fTgtPaths +
                '}';
    }
}
