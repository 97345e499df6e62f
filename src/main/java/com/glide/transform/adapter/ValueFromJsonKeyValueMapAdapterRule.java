/*
 * Maps a result's value to another string through a configured JSON array of objects, each
 * carrying "name" and "value", and falls back to a configured default. evaluate0 turns the value
 * into a lookup key according to its type. getFromNameValuesOrReturnDefault parses the array
 * afresh on each call, sending the key "null" to getValueForNullKey and every other key to
 * getValueFrom. Any exception during parsing or lookup yields the default.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

@AdapterRuleId(id = "4676796a0f220010f4166fe7c4767e29")
public class ValueFromJsonKeyValueMapAdapterRule extends AdapterRule implements IFlowAdapterRule
{
	private static final String NULL_STRING = "null";
	private static final String EMPTY_STRING = "";

	protected static final String NAME_VALUES = "name_values";
	protected static final String DEFAULT = "default";

	private String fNameValues;
	private String fDefault;

	public ValueFromJsonKeyValueMapAdapterRule(String id, String name, Map<String, ?> configParameter)
	{
		super(id, name);
		// Both settings are kept as their toString text, and missing ones are stored as the empty
		// string.
		fNameValues = configParameter.get(NAME_VALUES) != null ? configParameter.get(NAME_VALUES).toString() : EMPTY_STRING;
		fDefault = configParameter.get(DEFAULT) != null ? configParameter.get(DEFAULT).toString() : EMPTY_STRING;
	}

	@Override
	public AdapterRuleType getRuleType()
	{
		return AdapterRuleType.VALUE_FROM_JSON_KEY_VALUE_MAP;
	}

	@Override
	public Map<String, String> getSerializableFields()
	{
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put(NAME_VALUES, fNameValues);
		fieldsMap.put(DEFAULT, fDefault);
		return fieldsMap;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException
	{
		// When StringUtil.nil reports the table as nil, the default is returned without inspecting
		// the value.
		if (StringUtil.nil(fNameValues))
		{
			result.setValue(fDefault);
			return result;
		}

		String returnValue;
		// A null value is looked up under the key "null", the same as the literal string "null".
		Object inputValue = result.getValue() != null ? result.getValue() : NULL_STRING;

		Class inputClass = inputValue.getClass();

		returnValue = null;

		if (String.class.isAssignableFrom(inputClass))
		{
			// Standard String
			returnValue = getFromNameValuesOrReturnDefault(String.class.cast(inputValue));
		}
		else if (Integer.class.isAssignableFrom(inputClass))
		{
			// Integers are matched by their decimal text, so with [{"name":"1","value":"one"}] the
			// input 1 gives "one" and the input 2 gives the default.
			returnValue = getFromNameValuesOrReturnDefault(String.valueOf(inputValue));
		}
		else if (IGlideRecord.class.isAssignableFrom(inputClass))
		{
			// A record is looked up by its display value
			returnValue = getFromNameValuesOrReturnDefault(IGlideRecord.class.cast(inputValue).getDisplayValue());
		}
		else
		{
			returnValue = fDefault;
		}

		result.setValue(returnValue);
		return result;
	}

	private String getFromNameValuesOrReturnDefault(String key)
	{
		String returnValue;

		try
		{
			if (key.equals(NULL_STRING))
			{
				returnValue = getValueForNullKey(parseJsonArrayFromNameValuesParam(), key);
			}
			else
			{
				returnValue = getValueFrom(parseJsonArrayFromNameValuesParam(), key);
			}
		}
		catch (Exception ex)
		{
			returnValue = fDefault;
		}

		return returnValue;
	}

	private Stream<JsonObject> parseJsonArrayFromNameValuesParam()
	{
		JsonReader jsonReader = Json.createReader(new StringReader(fNameValues));
		return jsonReader.readArray().stream().map(JsonObject.class::cast);
	}

	private String getValueForNullKey(Stream<JsonObject> jsonObjectStream, String key) throws Exception
	{
		// Only entries named "null" or "" are kept. Two entries sharing one of these names make
		// Collectors.toMap throw, which ends in the default.
		Map<String, String> valueMap = jsonObjectStream.filter(o -> o.getString("name").equals(key) || o.getString("name").equals(EMPTY_STRING)).collect(Collectors.toMap(o -> o.getString("name"), o -> o.getString("value")));

		// An explicit "null" entry wins over an entry with an empty name.
		if (valueMap.containsKey(NULL_STRING))
		{
			return valueMap.get(NULL_STRING);
		}

		if (valueMap.containsKey(EMPTY_STRING))
		{
			return valueMap.get(EMPTY_STRING);
		}

		throw new Exception("name-values parameter did not contain a 'null' or empty-string key");
	}

	private String getValueFrom(Stream<JsonObject> jsonObjectStream, String key)
	{
		// The first entry whose name equals the key supplies the value, and later duplicates are
		// ignored.
		return jsonObjectStream.filter(o -> o.getString("name").equals(key)).findFirst().get().getString("value");
	}
}
