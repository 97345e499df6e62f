package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Converts an ISO 4217 three character alphabetic representation of a currency
 * into a currency value without the currency code, or vis versa. It can also
 * trim off the currency code from the beginning of a string if valid.
 */
public class CurrencyAdapterRule extends AdapterRule {

	private final AdapterRuleType fAdapterRuleType = AdapterRuleType.CURRENCY_CONVERSION;

	protected final String fCurrencyCode;
	protected final boolean fOutputNumericCurrencyValue;

	CurrencyAdapterRule() {
		fCurrencyCode = null;
		fOutputNumericCurrencyValue = false;
	}

	public CurrencyAdapterRule(String name, String currencyCode, boolean outputNumericCurrencyValue) {
		this(name, currencyCode, outputNumericCurrencyValue, null);
	}

	public CurrencyAdapterRule(String name, String currencyCode, boolean outputNumericCurrencyValue, String id) {
		super(id, name);

		if (StringUtil.nil(currencyCode)) {
			throw new IllegalArgumentException(
					"Currency Conversion Adapter Rule \":" + getName() + "\": No currency code specified");
		}
		fCurrencyCode = currencyCode;
		fOutputNumericCurrencyValue = outputNumericCurrencyValue;
	}

	@Override
	public AdapterRuleType getRuleType() {
		return fAdapterRuleType;
	}

	@Override
	public Map<String, String> getSerializableFields() {
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
		fieldsMap.put("outputNumericCurrencyValue", String.valueOf(fOutputNumericCurrencyValue));
		fieldsMap.put("currencyCode", fCurrencyCode);
		return fieldsMap;

	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {

		// String.valueOf turns a null value into "null", which the next check rejects.
		String currencyStr = String.valueOf(result.getValue()).trim();

		if (currencyStr.equals("null") || StringUtil.nil(currencyStr)) {
			throw new AdapterRuleException("No input value for CurrencyAdapterRule: " + getName());
		}

		if (processNumeric(result, currencyStr)) {
			return result;
		}

		// If the Currency String has more than 4 characters
		if (currencyStr.length() > 4) {
			// Then if the first three are A-Z, and they are followed by a semicolon
			if (currencyStr.substring(0, 4).matches("[A-Z]{3};")) {
				processNumeric(result, currencyStr.substring(4));
				// If the text after the prefix is not numeric, the result is returned unmatched
				// with its value unchanged.
				return result;
			}
		}
		return result;
	}

	private boolean processNumeric(ConverterResult result, String currencyStr) {
		// First, exit immediately if result is not a number
		if (!NumberUtils.isNumber(currencyStr)) {
			return false;
		}
		// Otherwise, indicate that the rule applies to this value, then
		result.setMatched(true);
		// Set the appropriate Currency formatted value. If outputNumericValue is true,
		// just insert the numeric value into the result
		result.setValue(fOutputNumericCurrencyValue ? currencyStr : fCurrencyCode + ";" + currencyStr);
		return true;
	}

}
