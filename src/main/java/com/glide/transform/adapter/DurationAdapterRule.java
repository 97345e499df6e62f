/*
 * Converts a numeric duration between configured units by passing through milliseconds as
 * BigDecimal. evaluate0 asks getDurationFromInput for a value, with strings first converted to
 * "decimal". It converts the value to milliseconds with convertTypeToMilliseconds and then to the
 * output unit with convertMillisecondsToType. The result is stored as plain text and marked
 * matched. Each unit converts through its smaller neighbour (week, day, hour, minute, second,
 * millisecond), and every division rounds HALF_UP to three decimal places.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.TypeConversionException;
import com.glide.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.Validate;

/**
 * Converts a time duration input to the configured unit of duration, e.g. input
 * is 60 (seconds) to be output as 1 (minute)
 */
public class DurationAdapterRule extends AdapterRule {
	/**
	 * Each division keeps this many decimal places. For example, 1234567 ms to seconds gives
	 * 1234.567.
	 */
	private static final int DECIMAL_SCALE = 3;
	private static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_UP;

        private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);
        private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
        private static final BigDecimal TWENTY_FOUR = BigDecimal.valueOf(24);
        private static final BigDecimal SEVEN = BigDecimal.valueOf(7);


	/**
	 * toDurationUnit needs the exact upper-case constant name: "MINUTE" works, "minute" gives
	 * null.
	 */
	public static enum DurationUnit {
		WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND, MICROSECOND, NANOSECOND;

		static DurationUnit toDurationUnit(String unit) {
			try {
				return DurationUnit.valueOf(unit);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	private final AdapterRuleType fAdapterRuleType = AdapterRuleType.TIME_DURATION_CONVERSION;
	protected final String fInputDurationUnit;
	/**
	 * Null when the configured text names no DurationUnit constant.
	 */
	protected final DurationUnit fInputDuration;

	protected final String fOutputDurationUnit;
	protected final DurationUnit fOutputDuration;

	DurationAdapterRule() {
		fInputDurationUnit = null;
		fInputDuration = null;
		fOutputDurationUnit = null;
		fOutputDuration = null;
	}

	public DurationAdapterRule(String name, String inputDurationUnit, String outputDurationUnit) {
		this(name, inputDurationUnit, outputDurationUnit, null);
	}

	public DurationAdapterRule(String name, String inputDurationUnit, String outputDurationUnit, String id) {
		super(id, name);

		// Validate.notNull throws NullPointerException with this message on null, and returns the
		// value otherwise.
		fInputDurationUnit = Validate.notNull(inputDurationUnit,
				"Null input duration unit for duration adapter rule: " + name);

		fOutputDurationUnit = Validate.notNull(outputDurationUnit,
				"Null output duration unit for duration adapter rule: " + name);

		fInputDuration = DurationUnit.toDurationUnit(inputDurationUnit);
		fOutputDuration = DurationUnit.toDurationUnit(outputDurationUnit);
	}

	private static DurationUnit getDuration(Matcher matcher) {

		String durationGroup = matcher.group("duration");
		return DurationUnit.valueOf(durationGroup);
	}

	@Override
	public AdapterRuleType getRuleType() {
		return fAdapterRuleType;
	}

	@Override
	public Map<String, String> getSerializableFields() {
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
		fieldsMap.put("inputDurationUnit", fInputDurationUnit);
		fieldsMap.put("outputDurationUnit", fOutputDurationUnit);

		return fieldsMap;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws TypeConversionException {

		Object durationInput = getDurationFromInput(result);
		if (durationInput == null) {
			// no match - either the rule does not apply or we could not convert input to a
			// valid duration
			return result;
		}

		// Stays zero when the input is not a Number, so the output is then "0".
		BigDecimal durationMilliseconds = BigDecimal.ZERO;
		if (durationInput instanceof Number) {
			durationMilliseconds = convertTypeToMilliseconds((Number) durationInput, fInputDuration);
		}

		// Matched is set for every input that getDurationFromInput accepts.
		result.setMatched(true);
		result.setValue(getOutputDuration(durationMilliseconds));

		return result;
	}

	/**
	 * Converts the input value to a Duration and returns it if valid for the rule,
	 * otherwise returns null
	 * 
	 * @param input
	 * @return Duration
	 */
	protected Object getDurationFromInput(ConverterResult input) {

		// Null values, and types other than String and Number, end here with a logged warning.
		if (!ruleApplies(input.getValue())) {
			return null;
		}

		Object durationInput = input.getValue();
		if (durationInput instanceof String) {
			// try to convert to a Number
			try {
				// Conversion goes through the inherited fTypeConverter. On failure a warning is
				// logged and null is returned, so evaluate0 leaves the result untouched.
				durationInput = convertStringInput(input.getValue());
			} catch (TypeConversionException e) {
				logWarn("Unable to convert input (" + input.getValue() + ") to a duration");
				return null;
			}
		}

		if (!validInputTypeForRule(durationInput)) {
			return null;
		}

		return durationInput;
	}

	private boolean ruleApplies(Object inputValue) {

		if (inputValue == null) {
			logWarn("Rule does not apply - no input value provided");
			return false;
		}

		if (!isDurationInputType(inputValue)) {
			logWarn("Rule does not apply - input type is not valid for Duration conversion");
			return false;
		}

		return true;
	}

	protected boolean validInputTypeForRule(Object durationInput) {
		// A non-nil input unit admits only Numbers; with a nil unit any accepted value passes.
		if (StringUtil.notNil(fInputDurationUnit)) {
			if (!(durationInput instanceof Number)) {
				logWarn("Input must be a Number if there is a Match value set");
				return false;
			}
		}
		return true;
	}

	protected String getOutputDuration(BigDecimal durationMilliseconds) {
		// The BigDecimal is passed as its toString text, which may be scientific notation; the
		// BigDecimal constructor reads that form back.
		BigDecimal outputDuration = convertMillisecondsToType(String.valueOf(durationMilliseconds), fOutputDuration);
		// Plain text without trailing zeros, e.g. 90 rather than 90.000 or 9E+1.
		return outputDuration.stripTrailingZeros().toPlainString();
	}

	protected Object convertStringInput(Object inputValue) throws TypeConversionException {
	  return fTypeConverter.convert(inputValue, "decimal");
	}

	protected boolean isDurationInputType(Object input) {
		return input instanceof String || input instanceof Number;
	}

	/**
	 * Converts a number from the input unit of duration to milliseconds
	 * 
	 * @param inputValue
	 * @param inputType
	 * @return the value in milliseconds
	 */
	protected BigDecimal convertTypeToMilliseconds(Number inputValue, DurationUnit inputType) {

		// Going through String keeps the printed digits of a double: 1.1 stays 1.1 rather than its
		// binary expansion.
		BigDecimal input = new BigDecimal(String.valueOf(inputValue));
		switch (inputType) {
		case NANOSECOND:
			return convertNanoseconds(input, true);
		case MICROSECOND:
			return convertMicroseconds(input, true);
		case SECOND:
			return convertSeconds(input, true);
		case MINUTE:
			return convertMinutes(input, true);
		case HOUR:
			return convertHours(input, true);
		case DAY:
			return convertDays(input, true);
		case WEEK:
			return convertWeeks(input, true);
		case MILLISECOND:
		default:
			// no conversion necessary
			return input;

		}
	}

	/**
	 * Converts milliseconds to the configured output duration unit
	 * 
	 * @param milliseconds
	 * @param outputType
	 * @return the value in the output unit
	 */
	protected BigDecimal convertMillisecondsToType(String milliseconds, DurationUnit outputType) {

		BigDecimal input = new BigDecimal(milliseconds);
		switch (outputType) {
		case NANOSECOND:
			return convertNanoseconds(input, false);
		case MICROSECOND:
			return convertMicroseconds(input, false);
		case SECOND:
			return convertSeconds(input, false);
		case MINUTE:
			return convertMinutes(input, false);
		case HOUR:
			return convertHours(input, false);
		case DAY:
			return convertDays(input, false);
		case WEEK:
			return convertWeeks(input, false);
		case MILLISECOND:
		default:
			// no conversion necessary
			return input;
		}
	}

	/**
	 * Nanoseconds go through microseconds. 1,500,000 ns becomes 1500 µs, then 1.5 ms, rounded
	 * at both divisions.
	 */
	static BigDecimal convertNanoseconds(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			// Rounding happens twice. For example, 1,499 ns becomes 1.499 µs, then 0.001499 ms,
			// which rounds to 0.001.
			return convertMicroseconds(input, true).divide(THOUSAND, DECIMAL_SCALE, DEFAULT_ROUNDING);
		}
		// The reverse direction only multiplies, so nothing is rounded: 2 ms becomes 2,000 µs,
		// then 2,000,000 ns.
		return convertMicroseconds(input, false).multiply(THOUSAND);
	}

	static BigDecimal convertMicroseconds(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			// 1,234 µs gives 1.234 ms; any digits past three places round HALF_UP.
			return input.divide(THOUSAND, DECIMAL_SCALE, DEFAULT_ROUNDING);
		}
		return input.multiply(THOUSAND);
	}

	static BigDecimal convertSeconds(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			return input.multiply(THOUSAND);
		}
		// 1,234,567 ms gives 1234.567 s; to seconds, the three-place scale is exact for whole
		// milliseconds.
		return input.divide(THOUSAND, DECIMAL_SCALE, DEFAULT_ROUNDING);
	}

	/**
	 * Rounding happens at each step. 1234567 ms becomes 1234.567 s, then 20.576 minutes.
	 */
	static BigDecimal convertMinutes(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			return convertSeconds(input, true).multiply(SIXTY);
		}
		return convertSeconds(input, false).divide(SIXTY, DECIMAL_SCALE, DEFAULT_ROUNDING);
	}

	static BigDecimal convertHours(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			return convertMinutes(input, true).multiply(SIXTY);
		}
		// 5,400,000 ms becomes 5400 s, then 90 minutes, then 1.5 hours.
		return convertMinutes(input, false).divide(SIXTY, DECIMAL_SCALE, DEFAULT_ROUNDING);
	}

	static BigDecimal convertDays(BigDecimal input, boolean toMilliseconds) {
		if (toMilliseconds) {
			// 1 day becomes 1,000 × 60 × 60 = 3,600,000 ms per hour, then × 24 = 86,400,000 ms.
			return convertHours(input, true).multiply(TWENTY_FOUR);
		}
		return convertHours(input, false).divide(TWENTY_FOUR, DECIMAL_SCALE, DEFAULT_ROUNDING);
	}

	static BigDecimal convertWeeks(BigDecimal milliseconds, boolean toMilliseconds) {
		if (toMilliseconds) {
			return convertDays(milliseconds, true).multiply(SEVEN);
		}
		// Per-step rounding can reduce small values to zero. For example, 1,000 ms becomes 1 s,
		// then 0.017 minutes, then 0.000 hours, so the output is "0".
		return convertDays(milliseconds, false).divide(SEVEN, DECIMAL_SCALE, DEFAULT_ROUNDING);
	}

}
