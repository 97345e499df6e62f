/*
 * Expands each wildcard rule against a concrete ComplexObject. Every [*] in the source path is
 * replaced by actual list indexes, recorded per path. Target index lists are then derived from
 * those source index lists, one per source path, so sources are expanded before targets.
 */
package com.glide.transform.transformer;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.impl.IComplexAnyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class WildCardRuleNormalizer {

   public void process(ComplexObject co, List<WildCardExpansionContext> ctxs) {
      for (WildCardExpansionContext ctx : ctxs) {
        normalizeSource(co, ctx);
        normalizeTarget(ctx);
      }
   }

   /**
    * Repeats single-level expansion until a pass changes nothing, and each pass resolves the first
    * remaining [*] of every path. Example: with two elements in a, a[*].b[*] becomes a[0].b[*] and
    * a[1].b[*], and each of those is then expanded over its own b list. Expansion keeps list
    * order, so the final paths come out ordered by their index tuples, which replaceFlatten
    * depends on.
    */
   private void normalizeSource(ComplexObject co, WildCardExpansionContext ctx) {
      final String path = ctx.getSourceWildPath();
      List<WildCardPath> srcPaths = new ArrayList<>();
      srcPaths.add(new WildCardPath(path));
      boolean modified = true;
      while (modified) {
         List<WildCardPath> resPaths = new ArrayList<>();
         modified = normalizeSource(co, srcPaths, resPaths);
         srcPaths = resPaths;
      }
      ctx.setSourcePaths(srcPaths);
  }

  private boolean normalizeSource(ComplexObject co, List<WildCardPath> paths, List<WildCardPath> resPaths) {
    boolean modified = false;
    for (WildCardPath path: paths) {
         int startIdx = path.getSymbol().indexOf("[*]");
         if( startIdx == -1 ) {
            resPaths.add(path);
          continue;
      }
         String segment = path.getSymbol().substring(0, startIdx);
         String remainder = path.getSymbol().substring(startIdx + 3);
         IComplexAnyValue val = co.getValue(segment);
         // A missing segment yields no path if nothing has been written yet in this pass.
         // Otherwise it yields one placeholder at index 0, marked discarded. An empty list yields
         // no paths, so that branch disappears.
         int segmentSize = ( !val.isNull() ) ? val.asList().size() : (resPaths.isEmpty()) ? 0 : 1;
         for (int i = 0; i < segmentSize; ++ i ) {
            WildCardPath newPath = new WildCardPath(segment + "[" + i + "]" + remainder, path.getIndexes());
            // Each new path carries its parent's indexes plus the one just chosen, so after full
            // expansion there is one index per source wildcard.
            newPath.getIndexes().add(i);
            resPaths.add( newPath );
            if ( val.isNull() ) {
               newPath.setDiscarded(true);
        }
        // Only set when a path was emitted, so a segment that produced nothing does not keep the
        // loop running.
        modified = true;
      }
    }
    return modified;
  }

   /**
    * Positive cardinality flattens the target indexes; otherwise the target indexes copy the
    * source indexes one for one.
    */
   private void normalizeTarget(WildCardExpansionContext ctx) {
      if (ctx.compareCardinality() > 0) {
         replaceFlatten(ctx);
      } else {
         replace(ctx);
      }
   }

   private void replace(WildCardExpansionContext ctx) {
      List<WildCardPath> resPaths = ctx.getTargetPaths();
      for (WildCardPath srcPath : ctx.getSourcePaths()) {
         // Each target index list copies the full source index list, so source and target lists
         // stay equal in length and aligned by position.
         resPaths.add(new WildCardPath(generateIdxs(srcPath.getIndexes(), srcPath.getIndexes().size())));
      }
   }

   /**
    * limit must not exceed srcIdxs.size(), or List.get throws.
    */
   private static List<Integer> generateIdxs(List<Integer> srcIdxs, int limit){
      return IntStream.range(0, limit).mapToObj(srcIdxs::get).collect(Collectors.toList());
   }

   private void replaceFlatten(WildCardExpansionContext ctx) {
      int srcIdxCount = ctx.getSourceWildIdxCount();
      int tgtIdxCount = ctx.getTargetWildIdxCount();
      List<WildCardPath> srcPaths = ctx.getSourcePaths();
      List<WildCardPath> resPaths = ctx.getTargetPaths();

      // With a single target wildcard, each source path simply gets the next sequential index, 0
      // to n-1.
      if (tgtIdxCount == 1) {
         for (int i = 0; i < srcPaths.size(); ++i) {
            resPaths.add(new WildCardPath(Integer.valueOf(i)));
         }
         return;
      }

      // This simplifies to tgtIdxCount - 1. The leading target indexes are copied from the source,
      // and the last is a counter over consecutive sources that share the index at baseIdx - 1.
      // Example: with two target and three source wildcards, sources [0,0,0], [0,0,1], [0,1,0],
      // [1,0,0] give targets [0,0], [0,1], [0,2], [1,0].
      int baseIdx = srcIdxCount - (srcIdxCount - tgtIdxCount) - 1;
      int baseIdxVal = -1;
      int collapsedIdx = 0;
      for (WildCardPath path : srcPaths) {
         WildCardPath resPath = new WildCardPath(generateIdxs(path.getIndexes(), baseIdx));
         final int baseIdxValNext = path.getIndexes().get(baseIdx - 1);
         if (baseIdxVal == baseIdxValNext) {
            ++collapsedIdx;
         } else {
            collapsedIdx = 0;
            baseIdxVal = baseIdxValNext;
         }
         resPath.getIndexes().add(collapsedIdx);
         resPaths.add(resPath);
      }
   }
}
