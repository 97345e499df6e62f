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
		assertEquals("two", new MapAdapterRule("m", "1=one,2=two").evaluate("2").getValue());
		assertTrue(AdapterUtils.getUnsetValues("mm 'Day Hour'").containsAll(java.util.Arrays.asList(java.util.Calendar.DATE, java.util.Calendar.HOUR_OF_DAY)));
		assertEquals("12/ab", new FormatAdapterRule("f", "@*-#*", "#/@").evaluate("ab-12").getValue());
		assertEquals("abc", new PatternAdapterRule("p", "(.*)", "$[0-10]1").evaluate("abc").getValue());
		assertEquals("ab!", new ConcatAdapterRule("c", "!", false).evaluate("ab").getValue());
		assertEquals("90", new DurationAdapterRule("d", "HOUR", "MINUTE").evaluate("1.5").getValue());
		assertEquals("172800", new DurationAdapterRule("d", "DAY", "SECOND").evaluate(2).getValue());
		assertEquals(new java.math.BigDecimal("12.5"), new NumericAggregateAdapterRule("n", "n", Collections.singletonMap("aggregate_type", "sum"))
				.evaluate(java.util.List.of(4.5, -2, 10)).getValue());
		assertEquals("x!", new ConditionalAdapterRule("flag", new ConcatAdapterRule("c", "!", false))
				.evaluate("x", Collections.singletonMap("flag", "true")).getValue());
		assertEquals("x", new ConditionalAdapterRule("flag", new ConcatAdapterRule("c", "!", false))
				.evaluate("x", Collections.singletonMap("flag", "false")).getValue());
	}
}
