/*
 * Looks up a configured key in a result's value and replaces the value with what it finds, or with
 * a configured default. A String value is read as JSON, either an array of name/value objects or a
 * plain object, while a Map value is queried directly. Parse failures and wrong input types end as
 * AdapterRuleException, whereas a missing key yields the default.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

@AdapterRuleId(id = "5220f8280f333300f4166fe7c4767ec3")
public class ValueMapAdapterRule extends AdapterRule implements IFlowAdapterRule
{
	public static final String UNABLE_TO_PARSE_STRING = "Unable to parse string input into a map of Name/Values: ";
	public static final String NO_KEY_PROVIDED = "No key provided";
	public static final String INVALID_INPUT_TYPE = "Invalid input value";

	public static String KEY = "key";
	public static String DEFAULT = "default";

	private String fKey;
	private String fDefault;

	public ValueMapAdapterRule(String id, String name, Map<String, ?> configParameter)
	{
		super(id, name);
		// A missing key setting stays null, which makes every evaluation throw. A missing default
		// becomes the empty string.
		fKey = configParameter.get(KEY) != null ? configParameter.get(KEY).toString() : null;
		fDefault = configParameter.get(DEFAULT) != null ? configParameter.get(DEFAULT).toString() : "";
	}

	@Override
	public AdapterRuleType getRuleType()
	{
		return AdapterRuleType.VALUE_MAP;
	}

	@Override
	public Map<String, String> getSerializableFields()
	{
		Map<String, String> fieldsMap = new LinkedHashMap<>();
		fieldsMap.put(KEY, fKey);
		fieldsMap.put(DEFAULT, fDefault);
		return fieldsMap;
	}

	@Override
	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException
	{
		if (fKey == null)
		{
			throw new AdapterRuleException(NO_KEY_PROVIDED);
		}

		String returnValue;
		Object inputValue = result.getValue();

		Class inputClass = inputValue.getClass();

		returnValue = null;

		if (String.class.isAssignableFrom(inputClass))
		{
			returnValue = evaluateAsString(String.class.cast(inputValue));
		}
		else if (Map.class.isAssignableFrom(inputClass))
		{
			returnValue = evaluateAsMap(Map.class.cast(inputValue));
		}
		else
		{
			throw new AdapterRuleException(INVALID_INPUT_TYPE + ": (" + inputValue + ")");
		}

		result.setValue(returnValue);
		return result;
	}

	private String evaluateAsMap(Map<String, String> inputMap)
	{
		// A key that is present with a null value returns null rather than the default.
		return inputMap.containsKey(fKey) ? inputMap.get(fKey) : fDefault;
	}

	private String evaluateAsString(String inputString) throws AdapterRuleException
	{
		try
		{
			// Only the first character decides the format, so leading whitespace sends an array to
			// the object parser. An empty string fails charAt and is reported as a parse error.
			boolean seemsLikeAJsonArray = String.valueOf(inputString.charAt(0)).equalsIgnoreCase("[");
			return seemsLikeAJsonArray ? parseJsonArrayFrom(inputString) : parseJsonObjectFrom(inputString);
		}
		catch (Exception ex)
		{
			throw new AdapterRuleException(UNABLE_TO_PARSE_STRING + ": (" + inputString + ")");
		}
	}

	private String parseJsonArrayFrom(String inputString)
	{
		// readArray runs here, outside the inner try, so malformed array text propagates to
		// evaluateAsString and becomes an AdapterRuleException.
		JsonReader jsonReader = Json.createReader(new StringReader(inputString));
		Stream<JsonObject> jsonObjectStream = jsonReader.readArray().stream().map(JsonObject.class::cast);

		try
		{
			// With [{"name":"a","value":"x"}] and key "a" this gives "x". No match, a non-object
			// element, or a missing or non-string value gives the default.
			return jsonObjectStream.filter(o -> o.getString("name").equals(fKey)).findFirst().get().getString("value");
		}
		catch (Exception ex)
		{
			return fDefault;
		}
	}

	private String parseJsonObjectFrom(String inputString) throws JSONException
	{
		// Malformed object text throws JSONException from here. A key that getString cannot read,
		// such as one absent from {"status":"open"}, gives the default.
		JSONObject jsonObj = new JSONObject(inputString);

		try
		{
			return jsonObj.getString(fKey);
		}
		catch (Exception ex)
		{
			return fDefault;
		}
	}

}
