/*
 * Expands wildcard transformer rules against a ComplexObject into concrete rules, one per expanded
 * path. process sorts the rules into plain, no-source, flattening and ordinary wildcard contexts.
 * It then runs the normalizer, the distributor and the adapter normalizer in that order, each
 * mutating the shared contexts' path lists. Finally generateRules writes every target symbol,
 * finds target elements fed only by discarded sources, and emits rules in the original order
 * without adapters for those elements.
 */
package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.transformer.exceptions.InvalidWildCardRuleException;
import com.draritra.cobject.ComplexObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

final class WildCardRuleProcessor {

  /**
   * The three helpers are shared by all instances; none declares fields, so they carry no state
   * between calls.
   */
  private static final WildCardRuleNormalizer fNormalizer = new WildCardRuleNormalizer();

  private static final WildCardRuleDistributor fDistributor = new WildCardRuleDistributor();

  private static final WildCardRuleAdapterNormalizer fAdapterNormalizer = new WildCardRuleAdapterNormalizer();

  public List<TransformerRule> process(List<TransformerRule> rules, ComplexObject co)
      throws InvalidWildCardRuleException {
    // On missing input, the caller's own list is returned unexpanded.
    if (null == rules || rules.isEmpty() || null == co) {
      return rules;
    }
    List<WildCardExpansionContext> allCtxs = new ArrayList<>();
    List<WildCardExpansionContext> wildCardCtxs = new ArrayList<>();
    List<WildCardExpansionContext> mismatchedCtxs = new ArrayList<>();
    List<WildCardExpansionContext> noSourceCtxs = new ArrayList<>();

    for (TransformerRule rule : rules) {
      WildCardExpansionContext ctx = new WildCardExpansionContext(rule);
      // Every rule, wildcard or not, gets a context so generateRules can emit it in its original
      // position.
      allCtxs.add(ctx);
      if (!isWildcardRule(rule)) {
        continue;
      }
      // A wildcard rule must have [*] in its symbol; a rule with wildcards only in its path is
      // rejected.
      if (!isValidWildcardPath(rule.getSymbol())) {
        throw new InvalidWildCardRuleException("Symbol has no wildcards", rule);
      }
      // Wildcards in the symbol but not the path mean there is nothing to expand on the source
      // side. The adapter normalizer later pairs such a rule with a wildcard rule.
      if ( !isValidWildcardPath(rule.getPath())) {
         noSourceCtxs.add(ctx);
         continue;
      }
      if (ctx.compareCardinality() < 0) {
        throw new InvalidWildCardRuleException("Unsupported cardinality for wildcard rule", rule);
      }
      // Positive-cardinality rules are offered to the distributor but are still expanded like
      // every other wildcard context.
      if (ctx.compareCardinality() > 0) {
        mismatchedCtxs.add(ctx);
      }
      wildCardCtxs.add(ctx);
    }
    // Order matters. The distributor and the adapter normalizer both read paths filled by the
    // normalizer, and no-source rules are matched against contexts the distributor may already
    // have rewritten.
    fNormalizer.process(co, wildCardCtxs);
    fDistributor.process(mismatchedCtxs, wildCardCtxs);
    fAdapterNormalizer.processNoSourceRules(noSourceCtxs, wildCardCtxs);
    return generateRules(allCtxs);
  }

  static boolean isWildcardRule(TransformerRule rule) {
    return rule != null && !rule.isComposite()
        && (isValidWildcardPath(rule.getPath()) || isValidWildcardPath(rule.getSymbol()));
  }

  private static boolean isValidWildcardPath(String path) {
    return path != null && path.contains("[*]");
  }

  private List<TransformerRule> generateRules(List<WildCardExpansionContext> allCtxs)
      throws InvalidWildCardRuleException {
    List<TransformerRule> newRules = new ArrayList<>();
    // This must run first, because besides collecting discarded paths it writes the concrete
    // symbol of every target path, which the per-context pass reads.
    Set<String> discardedPaths = buildPaths(allCtxs);
    for (WildCardExpansionContext ctx : allCtxs) {
      newRules.addAll(generateRules(ctx, discardedPaths));
    }
    return newRules;
  }

  private List<TransformerRule> generateRules(WildCardExpansionContext ctx, Set<String> discardedPaths)
      throws InvalidWildCardRuleException {
    List<TransformerRule> rules = new ArrayList<>(ctx.getSourcePaths().size());
    // Contexts without target wildcards, including all plain rules, are emitted as the original
    // rule object.
    if (ctx.getTargetWildIdxCount() == 0) {
      rules.add(ctx.getRule());
      return rules;
    }

    if (ctx.getSourcePaths().size() != ctx.getTargetPaths().size()) {
      throw new InvalidWildCardRuleException("Error processing wildcard rule", ctx.getRule());
    }
    for (int i = 0; i < ctx.getSourcePaths().size(); ++i) {
       WildCardPath srcPath = ctx.getSourcePaths().get(i);
       WildCardPath tgtPath = ctx.getTargetPaths().get(i);
       String tgtIndexPath = removeNonIndexedPath(tgtPath.getSymbol());
       // A target element fed only by discarded sources gets no adapters. Otherwise the adapter
       // symbols are rewritten for this expanded position.
       List<AdapterRule> adapters = (discardedPaths.contains(tgtIndexPath)) ? new ArrayList<>() : fAdapterNormalizer.generateAdapters(ctx, i);
      // The target symbol goes first and the source second. The id and name are copied so each
      // expanded rule carries its original's identity.
      TransformerRule rule = TransformerRule.Builder.create(tgtPath.getSymbol(), srcPath.getSymbol(), adapters).withId(ctx.getRule().getId())
            .withName(ctx.getRule().getName()).build();
      rules.add(rule);
    }
    return rules;
  }

  /**
   * Returns the indexed target prefixes that only discarded sources write to. Any non-discarded
   * source writing a prefix marks it processed and removes it from the discarded set, whichever
   * context comes first. Sources with a null or empty symbol are ignored for this decision, though
   * their target symbol is still written.
   */
  private Set<String> buildPaths(List<WildCardExpansionContext> ctxs){
     Set<String> processedPaths = new HashSet<>();
     Set<String> discardedTgtPaths = new HashSet<>();
     for (WildCardExpansionContext ctx : ctxs) {
        for (int i = 0; i < ctx.getSourcePaths().size(); ++i) {
           WildCardPath srcPath = ctx.getSourcePaths().get(i);
           WildCardPath tgtPath = ctx.getTargetPaths().get(i);
           tgtPath.setSymbol(WildCardExpansionContext.replaceWildCardAt(ctx.getTargetWildPath(),
               tgtPath.getIndexes()));
           String path = removeNonIndexedPath(tgtPath.getSymbol());
              if (!StringUtils.isEmpty(srcPath.getSymbol())) {
              if (srcPath.isDiscarded() && !processedPaths.contains(path)) {
                 discardedTgtPaths.add(path);
              } else {
                 processedPaths.add(path);
                 discardedTgtPaths.remove(path);
              }
           }
        }
     }
     return discardedTgtPaths;
  }

   /**
    * Cuts everything after the last ], so a[1].b[2].c becomes a[1].b[2]. A symbol without ] is
    * returned unchanged, and null stays null.
    */
   private static String removeNonIndexedPath(String symbol) {
      if (symbol == null) {
         return null;
      }
      int lastIndexOf = symbol.lastIndexOf("]");
      return (lastIndexOf < 0) ? symbol : symbol.substring(0, lastIndexOf + 1);
   }
}
