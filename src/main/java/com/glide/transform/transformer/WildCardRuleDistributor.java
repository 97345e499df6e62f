/*
 * Reconciles flattening rules (positive cardinality comparison) with the other wildcard rules
 * under the same target root. For each flattening rule it looks for partners that share a leading
 * source wildcard prefix and the same target root. It maps the flattening rule's target tags onto
 * the partner's tags, then rebuilds the partner's source and target path lists in that layout.
 * Partners are changed in place, and their expanded paths are read, so this runs after
 * WildCardRuleNormalizer has filled the contexts.
 */
package com.glide.transform.transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WildCardRuleDistributor {

   /**
    * A partner is needed, so fewer than two contexts can change nothing. Each mismatched context
    * is tried against every context, itself included, and distribute skips the self pair.
    */
   public void process(List<WildCardExpansionContext> mismatchedCtxs, List<WildCardExpansionContext> allCtxs) {
      if (mismatchedCtxs.isEmpty() || allCtxs.size() < 2)
         return;

      for (WildCardExpansionContext ctx1 : mismatchedCtxs) {
         for (WildCardExpansionContext ctx2 : allCtxs) {
            distribute(ctx1, ctx2);
         }
      }
   }

   private void distribute(WildCardExpansionContext sourceCtx, WildCardExpansionContext targetCtx) {
      if (sourceCtx.equals(targetCtx)) {
         return;
      }
      // baseSrcIdx is the deepest wildcard level at which both source paths still agree, bounded
      // by the shallower path. A value of -1 means they diverge at the first level, so the pair is
      // left alone.
      int baseSrcIdx = findCommonPathIdx(sourceCtx.getSourceWildPath(), targetCtx.getSourceWildPath(),
            Math.min(sourceCtx.getSourceWildIdxCount(), targetCtx.getSourceWildIdxCount()));
      if (baseSrcIdx == -1) {
         return;
      }
      if (!sourceCtx.isFromSameWildCardTargetRoot(targetCtx.getTargetWildPath())) {
         return;
      }
      // Tags are grouped at the flattening rule's deepest target wildcard.
      int baseTgtIdx = sourceCtx.getTargetWildIdxCount() - 1;
      Map<String, String> tgtGroups = getTargetGroups(sourceCtx, targetCtx, baseTgtIdx);
      if (tgtGroups.isEmpty()) {
         return;
      }
      // Targets are built first because sources are derived from them, by looking up which source
      // of the flattening rule produced each new target's tag.
      List<WildCardPath> newTgtPaths = buildTargets(targetCtx, baseTgtIdx, tgtGroups);
      List<WildCardPath> newSrcPaths = buildSources(sourceCtx, targetCtx, baseSrcIdx, baseTgtIdx, newTgtPaths);

      targetCtx.setSourcePaths(newSrcPaths);
      targetCtx.setTargetPaths(newTgtPaths);
   }

   /**
    * Walks the new targets in order. For each one it finds the first flattening-rule source that
    * wrote that tag, then reads that source's tag at the shared source level. While that tag stays
    * the same, consecutive targets take the partner's sources with that tag in round-robin order;
    * a new tag restarts at the partner's first such source. Example: partner sources s0 and s1
    * under one tag, with three consecutive targets, give s0, s1, s0. A target with no producing
    * source adds no entry.
    */
   private List<WildCardPath> buildSources(WildCardExpansionContext sourceCtx, WildCardExpansionContext targetCtx,
                                           int baseSrcIdx, int baseTgtIdx, List<WildCardPath> newTgtPaths) {
      List<WildCardPath> newSrcPaths = new ArrayList<>();
      List<WildCardPath> ctx2SrcPaths = null;
      int ctx2SrcPathsIdx = -1;
      String ctx1SrcTag = null;
      for (WildCardPath newTgtPath : newTgtPaths) {
         String newTgtTag = newTgtPath.encodeTag(baseTgtIdx);
         List<WildCardPath> ctx1SrcPaths = sourceCtx.findSourcesByTargetTag(baseTgtIdx, newTgtTag);
         if (ctx1SrcPaths.isEmpty()) {
            continue;
         }
         WildCardPath ctx1SrcPath = ctx1SrcPaths.get(0);
         String ctx1SrcTagNext = ctx1SrcPath.encodeTag(baseSrcIdx);
         if (!ctx1SrcTagNext.equals(ctx1SrcTag)) {
            // update source path
            ctx1SrcTag = ctx1SrcTagNext;
            ctx2SrcPaths = targetCtx.findSourcesByTag(baseSrcIdx, ctx1SrcTag);
            ctx2SrcPathsIdx = 0;
         }
         newSrcPaths.add(new WildCardPath(ctx2SrcPaths.get(ctx2SrcPathsIdx)));
         ctx2SrcPathsIdx++;
         if (ctx2SrcPathsIdx >= ctx2SrcPaths.size()) {
            ctx2SrcPathsIdx = 0;
         }
      }
      return newSrcPaths;
   }

   /**
    * Each partner target under a grouped partner tag is copied once for every flattening-rule tag
    * mapped onto that partner tag, and each copy is retagged. This spreads the partner's targets
    * across the larger tag set.
    */
   private List<WildCardPath> buildTargets(WildCardExpansionContext targetCtx, int baseTgtIdx,
                                           Map<String, String> tgtGroups) {
      List<WildCardPath> newTgtPaths = new ArrayList<>();
      for (Map.Entry<String, String> e : tgtGroups.entrySet()) {
         List<WildCardPath> b2TgtPaths = targetCtx.findTargetsByTag(baseTgtIdx, e.getValue());
         for (WildCardPath tp : b2TgtPaths) {
            WildCardPath newTp = new WildCardPath(tp);
            newTp.applyTag(e.getKey());
            newTgtPaths.add(newTp);
         }
      }
      return newTgtPaths;
   }

   /**
    * Maps each flattening-rule tag to a partner tag. Each partner tag gets a run of ceiling(n1/n2)
    * consecutive tags, in the sets' iteration order. Example: 5 tags against 2 gives factor 3, so
    * the partner tags get three and two; 5 against 4 gives factor 2, so they get 2, 2, 1 and the
    * fourth partner tag gets none. The map is empty, meaning nothing to distribute, when the
    * flattening rule has no more tags than the partner or the partner has none.
    */
   private Map<String, String> getTargetGroups(WildCardExpansionContext sourceCtx, WildCardExpansionContext targetCtx,
                                               int baseTgtIdx) {
      Set<String> ctx1TgtTags = sourceCtx.findTargetTags(baseTgtIdx);
      Set<String> ctx2TgtTags = targetCtx.findTargetTags(baseTgtIdx);
      Map<String, String> tgtGroups = new LinkedHashMap<>();

      if (ctx1TgtTags.size() <= ctx2TgtTags.size() || ctx2TgtTags.isEmpty()) {
         return tgtGroups;
      }
      int factor = ctx1TgtTags.size() / ctx2TgtTags.size();
      factor += (ctx1TgtTags.size() % ctx2TgtTags.size() != 0 ? 1 : 0);
      final Iterator<String> it1 = ctx1TgtTags.iterator();
      final Iterator<String> it2 = ctx2TgtTags.iterator();
      while (it1.hasNext() && it2.hasNext()) {
         String b2TgtTag = it2.next();
         for (int f = 0; f < factor && it1.hasNext(); ++f) {
            String b1TgtTag = it1.next();
            tgtGroups.put(b1TgtTag, b2TgtTag);
         }
      }
      return tgtGroups;
   }

   /**
    * Compares the path text at each wildcard level and returns the last level at which both paths
    * agree. Disagreement at level 0 gives -1, and agreement at every level up to maxIdxCount gives
    * maxIdxCount - 1. Example: agreeing at level 0 and differing at level 1 gives 0.
    */
   private static int findCommonPathIdx(String p1, String p2, int maxIdxCount) {
      int i = 0;
      for (; i < maxIdxCount; ++i) {
         final String prefix = WildCardExpansionContext.getPathAtIndex(p1, i,
               WildCardExpansionContext.WILD_IDX_PATTERN_NO_BRACKETS);
         final String prefix2 = WildCardExpansionContext.getPathAtIndex(p2, i,
               WildCardExpansionContext.WILD_IDX_PATTERN_NO_BRACKETS);
         if (!prefix.equals(prefix2)) {
            return i - 1;
         }
      }
      return i - 1;
   }
}
