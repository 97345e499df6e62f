/*
 * Exercises single-value adapter rules by building each rule with its constructor arguments and
 * checking what evaluate returns. The first test covers one case per rule type, including a
 * conditional rule that wraps a concat rule and reads its flag from a context map. The second
 * covers escaping in formats, replacement counts, a null in an aggregate and millisecond input to
 * a date calculation. The two tests share no state.
 */
package com.glide.transform.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import org.junit.jupiter.api.Test;

/**
 * Job X6: single value adapter rules.
 */
class AdapterRulesTest {

	@Test
	void x6AdaptsSingleValues() {
		assertEquals("4", new CalculationAdapterRule("r", "SQUARE_ROOT", "0", null).evaluate("16").getValue());
		assertEquals("7.5", new CalculationAdapterRule("a", "ADD", "2.5", null).evaluate(5).getValue());
		// The map text holds comma-separated key=value pairs, so the input "2" selects "two".
		assertEquals("two", new MapAdapterRule("m", "1=one,2=two").evaluate("2").getValue());
		// Only membership of DATE and HOUR_OF_DAY is checked, so the returned collection may hold
		// other fields as well.
		assertTrue(AdapterUtils.getUnsetValues("mm 'Day Hour'").containsAll(java.util.Arrays.asList(java.util.Calendar.DATE, java.util.Calendar.HOUR_OF_DAY)));
		// The test expects "ab-12" to split into "ab" and "12" under "@*-#*", and "#/@" to put
		// them back in reverse order as "12/ab".
		assertEquals("12/ab", new FormatAdapterRule("f", "@*-#*", "#/@").evaluate("ab-12").getValue());
		// The range "[0-10]" on a three-character capture still yields all of "abc", so a range
		// end past the text is accepted.
		assertEquals("abc", new PatternAdapterRule("p", "(.*)", "$[0-10]1").evaluate("abc").getValue());
		// With the flag false, "!" ends up after the input.
		assertEquals("ab!", new ConcatAdapterRule("c", "!", false).evaluate("ab").getValue());
		assertEquals("90", new DurationAdapterRule("d", "HOUR", "MINUTE").evaluate("1.5").getValue());
		assertEquals("172800", new DurationAdapterRule("d", "DAY", "SECOND").evaluate(2).getValue());
		// 4.5 + (-2) + 10 = 12.5, compared as a BigDecimal, whose equals also compares scale, so a
		// result of "12.50" would not match.
		assertEquals(new java.math.BigDecimal("12.5"), new NumericAggregateAdapterRule("n", "n", Collections.singletonMap("aggregate_type", "sum"))
				.evaluate(java.util.List.of(4.5, -2, 10)).getValue());
		// The wrapped concat rule runs only when the context value under "flag" is "true"; with
		// "false" in the next assertion the input comes back unchanged.
		assertEquals("x!", new ConditionalAdapterRule("flag", new ConcatAdapterRule("c", "!", false))
				.evaluate("x", Collections.singletonMap("flag", "true")).getValue());
		assertEquals("x", new ConditionalAdapterRule("flag", new ConcatAdapterRule("c", "!", false))
				.evaluate("x", Collections.singletonMap("flag", "false")).getValue());
		// a set value that keeps an existing value writes that setting with its fields
		assertEquals("false", new SetValueAdapterRule("s", "b", false, false).getSerializableFields().get("overwriteExistingValue"));
	}

	@Test
	void x6EscapesCountsNullsAndMillis() {
		// an escaped character in a format keeps later groups in place
		assertEquals("1/2/3", new FormatAdapterRule("f", "##\\\\.#", "#/#/#").evaluate("12.3").getValue());
		// "$2" replaces the first two matches of the original text, not inserted ones
		assertEquals("ab-ab-a", new ReplaceAdapterRule("r", "a", "$2ab").evaluate("a-a-a").getValue());
		// "[10]" is the single character at index 10
		assertEquals("k", new PatternAdapterRule("p", "(.*)", "$[10]1").evaluate("abcdefghijkl").getValue());
		// The null element is skipped rather than failing the sum, so 1 + 2 gives 3.
		assertEquals(new java.math.BigDecimal("3"), new NumericAggregateAdapterRule("n", "n", Collections.singletonMap("aggregate_type", "sum"))
				.evaluate(java.util.Arrays.asList(1, null, 2)).getValue());
		// The duration is written as a timestamp one second after the epoch, so "add" adds one
		// second: 1500 ms plus 1000 ms is 2500 ms, and the expected text shows whole seconds,
		// dropping the half second.
		java.util.Map<String, String> add = new java.util.HashMap<>();
		add.put(DateTimeCalculationAdapterRule.OPERATION, "add");
		add.put(DateTimeCalculationAdapterRule.DURATION, "1970-01-01 00:00:01");
		assertEquals("1970-01-01 00:00:02", new DateTimeCalculationAdapterRule("d", "d", add).evaluate(new java.util.Date(1500)).getValue());
	}
}
