package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.adapter.CalculationAdapterRule;
import com.glide.transform.adapter.ConcatAdapterRule;
import com.glide.transform.adapter.ConditionalAdapterRule;
import com.glide.transform.adapter.CurrencyAdapterRule;
import com.glide.transform.adapter.DurationAdapterRule;
import com.glide.transform.adapter.FormatAdapterRule;
import com.glide.transform.adapter.MapAdapterRule;
import com.glide.transform.adapter.PatternAdapterRule;
import com.glide.transform.adapter.ReplaceAdapterRule;
import com.glide.transform.adapter.SplitAdapterRule;
import com.glide.transform.adapter.TokenizeAdapterRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AdapterRuleBuilder<B> {
	public B thenAdaptWith(AdapterRule adapterRule) {
		if (adapterRule == null)
			throw new IllegalArgumentException();

		adapterRules().add(adapterRule);
		return (B) this;
	}

	public B thenAdaptWith(AdapterRule adapterRule, AdapterRule... additionalAdapterRules) {
		thenAdaptWith(adapterRule);
		for (AdapterRule rule : additionalAdapterRules)
			thenAdaptWith(rule);
		return (B) this;
	}

	public B thenAdaptWith(List<AdapterRule> adapterRules) {
		for (AdapterRule rule : adapterRules)
			thenAdaptWith(rule);
		return (B) this;
	}

	/**
	 * Concatenate the input value of the previous rule with the provided concat string.
	 * @param concatString string to be appended to the input value (suffix)
	 */
    public B thenConcat(String concatString) {
		adapterRules().add(new ConcatAdapterRule("", concatString, false));
		return (B) this;
	}

	/**
	 * Concatenate the input value of the previous rule with the provided concat symbol.
	 *
	 * @param concatSymbol the symbol to append
	 */
	public B thenConcatSymbol(String concatSymbol) {
		adapterRules().add(new ConcatAdapterRule("", concatSymbol, true));
		return (B) this;
	}

	public B thenAdd(String operand) {
		adapterRules().add(CalculationAdapterRule.createAdditionAdapterRule("", operand));
		return (B) this;
	}

	public B thenAdd(Number operand) {
		adapterRules().add(CalculationAdapterRule.createAdditionAdapterRule("", operand));
		return (B) this;
	}

	public B thenSubtract(String operand) {
		adapterRules().add(CalculationAdapterRule.createSubtractionAdapterRule("", operand));
		return (B) this;
	}

	public B thenSubtract(Number operand) {
		adapterRules().add(CalculationAdapterRule.createSubtractionAdapterRule("", operand));
		return (B) this;
	}

	public B thenMultiply(String operand) {
		adapterRules().add(CalculationAdapterRule.createMultiplicationAdapterRule("", operand));
		return (B) this;
	}

	public B thenMultiply(Number operand) {
		adapterRules().add(CalculationAdapterRule.createMultiplicationAdapterRule("", operand));
		return (B) this;
	}

	public B thenDivideBy(String operand) {
		adapterRules().add(CalculationAdapterRule.createDivisionByAdapterRule("", operand));
		return (B) this;
	}

	public B thenDivideBy(Number operand) {
		adapterRules().add(CalculationAdapterRule.createDivisionByAdapterRule("", operand));
		return (B) this;
	}

	public B thenDivideInto(String operand) {
		adapterRules().add(CalculationAdapterRule.createDivisionIntoAdapterRule("", operand));
		return (B) this;
	}

	public B thenDivideInto(Number operand) {
		adapterRules().add(CalculationAdapterRule.createDivisionIntoAdapterRule("", operand));
		return (B) this;
	}

    public B thenMin(String operand) {
		adapterRules().add(CalculationAdapterRule.createMinimumAdapterRule("", operand));
		return (B) this;
	}

    public B thenMin(Number operand) {
		adapterRules().add(CalculationAdapterRule.createMinimumAdapterRule("", operand));
		return (B) this;
	}

	public B thenMax(String operand) {
		adapterRules().add(CalculationAdapterRule.createMaximumAdapterRule("", operand));
		return (B) this;
	}

	public B thenMax(Number operand) {
		adapterRules().add(CalculationAdapterRule.createMaximumAdapterRule("", operand));
		return (B) this;
	}

	public B thenFloor(String operand) {
		adapterRules().add(CalculationAdapterRule.createFloorAdapterRule("", operand));
		return (B) this;
	}

	public B thenFloor(Number operand) {
		adapterRules().add(CalculationAdapterRule.createFloorAdapterRule("", operand));
		return (B) this;
	}

	public B thenFloor() {
		return thenFloor(0);
	}

	public B thenCeiling(String operand) {
		adapterRules().add(CalculationAdapterRule.createCeilingAdapterRule("", operand));
		return (B) this;
	}

	public B thenCeiling(Number operand) {
		adapterRules().add(CalculationAdapterRule.createCeilingAdapterRule("", operand));
		return (B) this;
	}

	public B thenCeiling() {
		return thenCeiling(0);
	}

	public B thenRoundDown(String operand) {
		adapterRules().add(CalculationAdapterRule.createRoundDownAdapterRule("", operand));
		return (B) this;
	}

	public B thenRoundDown(Number operand) {
		adapterRules().add(CalculationAdapterRule.createRoundDownAdapterRule("", operand));
		return (B) this;
	}

	public B thenRoundDown() {
		return thenRoundDown(0);
	}

	public B thenRoundUp(String operand) {
		adapterRules().add(CalculationAdapterRule.createRoundUpAdapterRule("", operand));
		return (B) this;
	}

	public B thenRoundUp(Number operand) {
		adapterRules().add(CalculationAdapterRule.createRoundUpAdapterRule("", operand));
		return (B) this;
	}

	public B thenRoundUp() {
		return thenRoundUp(0);
	}

    /**
	 * Adds a rule to adapt a currency value
	 *
	 * @param currencyCode			Three letter currency code
	 * @param outputNumericCurrencyValue 	If true, the value is output in numeric format.
	 */
    public B thenAdaptCurrency(String currencyCode, boolean outputNumericCurrencyValue) {
		adapterRules().add(new CurrencyAdapterRule("", currencyCode, outputNumericCurrencyValue));
		return (B) this;
	}

    /**
     * Adds a rule to adapt a specific input duration to a specific output duration
     * @param inputDurationUnit the duration unit of the input value
     * @param outputDurationUnit the duration unit of the output value
     */
    public B thenAdaptDuration(String inputDurationUnit, String outputDurationUnit) {
        adapterRules().add(new DurationAdapterRule("", inputDurationUnit, outputDurationUnit));
        return (B) this;
    }

	/**
	 * Adds a rule to format the value to another format.
	 *
	 * @param match    Format to match for the current value.
	 * @param replace  Format to use to replace the matched value's format.
	 */
	public B thenFormat(String match, String replace) {
		adapterRules().add(new FormatAdapterRule("", match, replace));
		return (B) this;
	}

	/**
	 * A general adapter rule for pattern matching or replacement.
	 * @param match  (STRING) Regular Expression to apply
	 * @param replace (STRING) Value to replace matched patterns with
	 */
	public B thenApplyPattern(String match, String replace) {
		adapterRules().add(new PatternAdapterRule("", match, replace));
		return (B) this;
	}

	/**
	 * Adds a rule to replace (all occurrences of) the given string in the input value.
	 * @param match the string to be looked for and replaced
	 * @param replace the string to replace the matched value
	 */
    public B thenReplace(String match, String replace) {
		adapterRules().add(new ReplaceAdapterRule("", match, replace));
		return (B) this;
	}

	/**
	 * Adds a rule to perform a matching and splitting operation.
	 *
	 * @param delimiter Used to delimit the elements from the source value.
	 */
	public B thenSplit(String delimiter, String replacePattern) {
		adapterRules().add(new SplitAdapterRule("", delimiter, replacePattern));
		return (B) this;
	}

	/**
	 * Adapts the source value from the remote value to the target value.
	 *
	 * @param map The map of remote value to target value.
	 */
	public B thenApplyMap(Map<String, String> map) {
		adapterRules().add(new MapAdapterRule("", "", map));
		return (B) this;
	}

	/**
	 * Adapter rule which accepts a delimiter and tokenizes on that
	 * character or strings to use them in the same or another MappingRule.
	 * @param delimiter The delimiter used to tokenize the strings.
	 */
	public B thenTokenize(String delimiter) {
		adapterRules().add(new TokenizeAdapterRule("", delimiter));
		return (B) this;
	}
	
	/**
	 * Adds a rule that applies the given adapter rule depending on the provided condition.
	 * @param condition Condition to test
	 * @param adapter An adapter rule to apply depending on the condition
	 */
	public B thenConditionallyAdaptWith(String condition, AdapterRule adapter) {
		adapterRules().add(new ConditionalAdapterRule("", "", condition, adapter));
		return (B) this;
	}

	protected abstract ArrayList<AdapterRule> adapterRules();

}
