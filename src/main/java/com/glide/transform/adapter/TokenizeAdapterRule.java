/*
 * Splits a string value into a list of pieces on a literal delimiter and wraps the pieces in a
 * ConverterResults marked as matched. The split pattern is compiled on the first evaluation and
 * reused after that, and getSerializableFields reports the rule type and delimiter in a fixed
 * order.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.ConverterResults;
import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;
import com.glide.transform.adapter.exceptions.InvalidReplaceReferenceException;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TokenizeAdapterRule extends ListProducingAdapterRule
{
	private final AdapterRuleType fAdapterRuleType = AdapterRuleType.TOKENIZE;
	private final String          fDelimiter;
	/**
	 * Transient and built lazily, so it is left out of Java serialization and compiled again on
	 * first use.
	 */
	private transient Pattern     fSplitPattern;


	TokenizeAdapterRule()
	{
		fDelimiter = null;
	}


	public TokenizeAdapterRule(String delimiter)
	{
		this("", delimiter, null);
	}


	public TokenizeAdapterRule(String name, String delimiter)
	{
		this(name, delimiter, null);
	}


	public TokenizeAdapterRule(String name, String delimiter, String id)
	{
		super(id, name);
		this.fDelimiter = delimiter;
	}


	/* (non-Javadoc)
	 * @see com.glide.transform.adapter.AdapterRule#getRuleType()
	 */
	@Override
	public AdapterRuleType getRuleType()
	{
		return fAdapterRuleType;
	}


	@Override
	public Map<String, String> getSerializableFields()
	{
		Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
		fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
		fieldsMap.put("delimiter", fDelimiter);
		return fieldsMap;
	}


	/* (non-Javadoc)
	 * @see com.glide.transform.adapter.AdapterRule#evaluate0(com.glide.transform.ConverterResult)
	 */
	@Override
	protected ConverterResults evaluate0(ConverterResult result) throws InvalidReplaceReferenceException, InvalidEscapeCharacterException
	{
		// A null value yields null rather than an empty list.
		if (result.getValue() == null)
		{
			return null;
		}

		if (fSplitPattern == null)
		{
			/*
			 * If delimiter is null use the empty string so the
			 * pattern can still be compiled
			 */
			fSplitPattern = Pattern.compile(fDelimiter == null ? "" : Pattern.quote(fDelimiter));
		}
		List<String> values = new ArrayList<>();

		if (StringUtil.nil(fDelimiter))
		{
			// This cast, like the one in the split below, throws ClassCastException for a
			// non-String value.
			values.add((String) result.getValue());
		}
		else
		{
			// Pattern.split drops trailing empty pieces: "a,,b," split on "," gives "a", "", "b".
			values.addAll(Arrays.asList(fSplitPattern.split((String) result.getValue())));
		}

		ConverterResults results = new ConverterResults(values);
		results.setMatched(true);
		return results;
	}
}
