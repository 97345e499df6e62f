/*
 * Runs a wrapped adapter rule only when a boolean parameter, named by the condition symbol, is set
 * to true on the incoming result. In that case the wrapped rule is evaluated on the same result,
 * its value is copied back and the result is marked matched; otherwise the result passes through
 * unchanged. getSymbols reports the condition symbol together with any symbols of a symbolic
 * wrapped rule. withNewSymbols rebuilds the rule with renamed symbols, handing the wrapped rule
 * only the rename entries for its own symbols.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.google.common.base.Preconditions;
import com.glide.util.StringUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConditionalAdapterRule extends AdapterRule implements ISymbolicAdapterRule {

	private final AdapterRuleType fAdapterRuleType = AdapterRuleType.CONDITIONAL;
	private String fConditionSymbol;
	/**
	 * The rule run when the condition holds; its own symbols take part in getSymbols and
	 * withNewSymbols.
	 */
	private AdapterRule fAdapterRule;

	/**
	 * Both fields null means hasSymbol reports false and getSymbols holds a single null element.
	 */
	ConditionalAdapterRule() {
		fConditionSymbol = null;
		fAdapterRule = null;
	}

	/**
	 * Leaves the condition symbol and wrapped rule at their null defaults.
	 */
	protected ConditionalAdapterRule(String id, String name) {
		super(id, name);
	}

	public ConditionalAdapterRule(String id, String name, String conditionSymbol, AdapterRule adapter) {
		super(id, name);
		// A null wrapped rule or a nil symbol does not throw: the rule is built with both fields
		// left null.
		if (adapter == null || StringUtil.nil(conditionSymbol)) {
			return;
		}
		fConditionSymbol = conditionSymbol;
		fAdapterRule = adapter;
	}

	/**
	 * Passes null for both id and name.
	 */
	public ConditionalAdapterRule(String conditionSymbol, AdapterRule adapter) {
		this(null, null, conditionSymbol, adapter);
	}

	@Override
	public AdapterRuleType getRuleType() {
		return fAdapterRuleType;
	}

	@Override
	public Map<String, String> getSerializableFields() {
		// LinkedHashMap keeps the order rule type, then condition; only these two entries are
		// written.
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
		fieldsMap.put("condition", fConditionSymbol);
		return fieldsMap;

	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {

		// No parameters map, or no entry for the symbol: the result is returned as given, without
		// setting matched.
		if (result.getParameters() == null || result.getParameters().get(fConditionSymbol) == null) {
			return result;
		}
		// Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" runs the wrapped rule
		// while "yes" or "1" leave the result unchanged.
		if (!StringUtil.nil(result.getParameters().get(fConditionSymbol).toString())) {
			String value = result.getParameters().get(fConditionSymbol).toString();
			if (Boolean.parseBoolean(value)) {
				// Matched is set to true whenever the condition holds, whatever the wrapped rule
				// decided about its own match.
				result.setValue(fAdapterRule.evaluate(result).getValue());
				result.setMatched(true);
			}
		}

		return result;
	}

	@Override
	public boolean hasSymbol() {
		return fConditionSymbol != null;
	}

	@Override
	public Set<String> getSymbols() {
		Set<String> symbols = new HashSet<String>() {
			{
				add(fConditionSymbol);
			}
		};
		// Nested symbols are added only when the wrapped rule reports having one; a symbol shared
		// with the condition collapses to one set entry.
		if (fAdapterRule instanceof ISymbolicAdapterRule) {
			ISymbolicAdapterRule symbolicAdapterRule = (ISymbolicAdapterRule) fAdapterRule;
			if (symbolicAdapterRule.hasSymbol()) {
				symbols.addAll(symbolicAdapterRule.getSymbols());
			}
		}
		return symbols;
	}

	@Override
	public ConditionalAdapterRule withNewSymbols(Map<String, String> newSymbols) {
		// Perform various sanity checks on the provided parameters
		Set<String> symbols = getSymbols();
		// Only the count is compared, not the keys. For example, symbols {a, b} need a map with
		// exactly two entries.
		Preconditions.checkArgument(symbols.size() == newSymbols.size(),
				"Unexpected number of new symbols" + "existingSymbols: " + symbols + " newSymbolsMap: " + newSymbols);
		// If the map has no entry for the old condition symbol, get returns null and the new rule
		// is built with both fields left null.
		return new ConditionalAdapterRule(getId(), getName(), newSymbols.get(fConditionSymbol),
				getNewAdapterRule(newSymbols));
	}

	private AdapterRule getNewAdapterRule(Map<String, String> newSymbols) {
		if (this.fAdapterRule instanceof ISymbolicAdapterRule
				&& ((ISymbolicAdapterRule) this.fAdapterRule).hasSymbol()) {
			ISymbolicAdapterRule symbolicAdapterRule = (ISymbolicAdapterRule) fAdapterRule;
			Set<String> symbols = new HashSet<>(symbolicAdapterRule.getSymbols());
			// Keeps only the keys the wrapped rule uses. For example, {c→c2, x→y} with wrapped
			// symbols {x} passes on {x→y}.
			Map<String, String> newSymbolsMap = newSymbols.entrySet()
					.stream()
					.filter(e -> symbols.contains(e.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			return symbolicAdapterRule.withNewSymbols(newSymbolsMap);
		}
		// A wrapped rule without symbols is shared by reference with the new rule.
		return this.fAdapterRule;
	}
}
