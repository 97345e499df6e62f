/*
 * Completes wildcard expansion for two cases the other passes leave open. processNoSourceRules
 * pairs each rule whose source has no wildcard with an expanded wildcard rule that shares its
 * target root. It then gives the rule one source/target path pair per target tag of that partner.
 * generateAdapters is called once per expanded path and rewrites symbolic adapter references so
 * their wildcards take that path's indexes. Input that cannot be paired or rewritten is reported
 * by throwing InvalidWildCardRuleException.
 */
package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.adapter.ISymbolicAdapterRule;
import com.glide.transform.transformer.exceptions.InvalidWildCardRuleException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WildCardRuleAdapterNormalizer {

   public void processNoSourceRules(List<WildCardExpansionContext> noSourceCtxs, List<WildCardExpansionContext> ctxs)
         throws InvalidWildCardRuleException {
      if (noSourceCtxs.isEmpty()) {
         return;
      }
      // Argument order matters here. The wildcard contexts are the candidates, and each no-source
      // context must be claimed by one of them. findMatchingTargets removes entries from
      // noSourceCtxs as it goes, so the caller's list is consumed.
      List<Map.Entry<WildCardExpansionContext, WildCardExpansionContext>> matched = this.findMatchingTargets(ctxs,
            noSourceCtxs);
      normalizeMatchedRules(matched);
   }

   private void normalizeMatchedRules(List<Map.Entry<WildCardExpansionContext, WildCardExpansionContext>> matched) {
      for (Map.Entry<WildCardExpansionContext, WildCardExpansionContext> e : matched) {
         normalizeMatchedRule(e.getKey(), e.getValue());
      }
   }

   /**
    * ctx1 is the expanded wildcard rule and ctx2 the no-source rule. Tags are read at ctx2's
    * deepest target wildcard level. For each distinct tag, ctx2 gains a copy of its fixed source
    * path plus a fresh target path carrying that tag. With three tags, ctx2 gains three identical
    * sources feeding three different targets, so its source and target lists grow by the same
    * amount.
    */
   private void normalizeMatchedRule(WildCardExpansionContext ctx1, WildCardExpansionContext ctx2) {
      Set<String> ctx1TgtTags = ctx1.findTargetTags(ctx2.getTargetWildIdxCount() - 1);
      for (String ctx1TgtTag : ctx1TgtTags) {
         ctx2.getSourcePaths().add(new WildCardPath(ctx2.getSourceWildPath()));
         WildCardPath newTp = new WildCardPath();
         newTp.applyTag(ctx1TgtTag);
         ctx2.getTargetPaths().add(newTp);
      }
   }

   /**
    * Pairing is greedy and first-come. Each target context is paired with the first source context
    * whose target root it shares, then removed, so it is matched at most once. Targets that have
    * neither a source wildcard path nor adapter rules are removed without pairing. Anything left
    * after all sources have been tried had no partner, and the first such rule is reported.
    */
   private List<Map.Entry<WildCardExpansionContext, WildCardExpansionContext>> findMatchingTargets(
         List<WildCardExpansionContext> sourceCtxs, List<WildCardExpansionContext> targetCtxs)
         throws InvalidWildCardRuleException {
      List<Map.Entry<WildCardExpansionContext, WildCardExpansionContext>> matchedTargets = new ArrayList<>();
      for (WildCardExpansionContext sourceCtx : sourceCtxs) {
         if (targetCtxs.isEmpty()) {
            break;
         }
         Iterator<WildCardExpansionContext> rIt = targetCtxs.iterator();
         while (rIt.hasNext()) {
            WildCardExpansionContext targetCtx = rIt.next();
            if (targetCtx.getSourceWildPath() == null && targetCtx.getRule().getAdapterRules().isEmpty()) {
               rIt.remove();
              continue;
            }
            if (targetCtx.isFromSameWildCardTargetRoot(sourceCtx.getTargetWildPath())) {
               matchedTargets.add(new AbstractMap.SimpleImmutableEntry<>(sourceCtx, targetCtx));
               rIt.remove();
            }
         }
      }
      if (!targetCtxs.isEmpty()) {
         throw new InvalidWildCardRuleException("No matching wildcard rules", targetCtxs.get(0).getRule());
      }
      return matchedTargets;
   }

   /**
    * Called once per expanded path of sourceCtx, where targetPathPos is that path's position in
    * the target list. Adapters that are not symbolic, or that carry no symbol, are passed through
    * as the same objects. An empty adapter list is returned as is, not copied.
    */
   public List<AdapterRule> generateAdapters(WildCardExpansionContext sourceCtx, int targetPathPos)
         throws InvalidWildCardRuleException {
      List<AdapterRule> adapters = sourceCtx.getRule().getAdapterRules();
      if (adapters.isEmpty()) {
         return adapters;
      }
      List<AdapterRule> newAdapters = new ArrayList<>();
      for (AdapterRule a : adapters) {
         if (!(a instanceof ISymbolicAdapterRule)) {
            newAdapters.add(a);
            continue;
         }

         ISymbolicAdapterRule adapter = (ISymbolicAdapterRule) a;
         if (!adapter.hasSymbol()) {
            newAdapters.add(a);
            continue;
         }

         Set<String> sourcePaths = adapter.getSymbols();
         Map<String, String> targetPaths = new LinkedHashMap<>();
         for (String sourcePath : sourcePaths) {
            // Each symbol is parsed as its own wildcard path. A symbol with no target wildcards
            // needs no rewriting and maps to itself.
            WildCardExpansionContext targetCtx = new WildCardExpansionContext(sourcePath);
            if (targetCtx.getTargetWildIdxCount() == 0) {
               targetPaths.put(sourcePath, sourcePath);
               continue;
            }
            // A wildcard symbol must share the parent rule's target wildcard root, otherwise there
            // is no parent index to borrow.
            if (!targetCtx.isFromSameWildCardTargetRoot(sourceCtx.getTargetWildPath())) {
               throw new InvalidWildCardRuleException("Adapter symbol " + targetCtx.getTargetWildPath()
                     + " originates from different path than parent wildcard rule", sourceCtx.getRule());
            }
            // The parent's index list at this position fills the symbol's wildcards, so each
            // expanded rule's adapter refers to the same elements as that rule.
            List<Integer> indexes = sourceCtx.getTargetPaths().get(targetPathPos).getIndexes();
            // The map is keyed by the symbol's wild path, so two symbols that resolve to the same
            // key collapse into one entry. The size check below then rejects the adapter.
            targetPaths.put(targetCtx.getTargetWildPath(),
                  WildCardExpansionContext.replaceWildCardAt(targetCtx.getTargetWildPath(), indexes));
         }
         if (sourcePaths.size() != targetPaths.size()) {
            throw new InvalidWildCardRuleException(
                  "Error processing adapter symbols " + adapter.getSymbols() + " for wildcard rule",
                  sourceCtx.getRule());
         }
         // Because the sizes must match, this map is empty only when the adapter reported no
         // symbols, and such an adapter is dropped.
         if (!targetPaths.isEmpty()) {
            newAdapters.add(adapter.withNewSymbols(targetPaths));
         }
      }
      return newAdapters;
   }

}
