/*
 * Runs a regex search on a String value and, at the first match, hands all its groups to a
 * StandardReplacer whose output becomes the whole new value. The pattern and a parameter-free
 * replacer are built on the first call and kept. A result that carries parameters gets a fresh
 * replacer each time.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

@AdapterRuleId(id = "44a8dd80c7233300dbf8772bf4c26071")
public class PatternAdapterRule extends AdapterRule implements IFlowAdapterRule {
	private final AdapterRuleType fAdapterRuleType = AdapterRuleType.PATTERN;

	private final String fMatch;
	private final String fReplace;

	private transient Pattern fPattern;
	private transient StandardReplacer fStandardReplacer;

	PatternAdapterRule() {
		this.fMatch = null;
		this.fReplace = null;
	}

	public PatternAdapterRule(String id, String name, Map<String, ?> configParameter) {
		super(id, name);
		// Missing match or replace entries in the configuration become empty strings.
		this.fMatch = configParameter.get("match") != null ? configParameter.get("match").toString() : "";
		this.fReplace = configParameter.get("replace") != null ? configParameter.get("replace").toString() : "";
	}

	public PatternAdapterRule(String name, String match, String replace) {
		this(name, match, replace, null);
	}

	public PatternAdapterRule(String name, String match, String replace, String id) {
		super(id, name);
		this.fMatch = Validate.notNull(match, "Null match provided for pattern adapter rule: " + name, new Object[0]);
		// Unlike the configuration constructor, this stores a null replace as null.
		this.fReplace = replace;
	}

	public AdapterRuleType getRuleType() {
		return this.fAdapterRuleType;
	}

	public Map<String, String> getSerializableFields() {
		Map<String, String> fieldsMap = new LinkedHashMap();

		fieldsMap.put("adapterRuleType", this.fAdapterRuleType.toString());
		fieldsMap.put("match", this.fMatch);
		fieldsMap.put("replace", this.fReplace);
		return fieldsMap;
	}

	protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
		// Non-String values raise AdapterRuleException before the pattern is compiled.
		if (!(result.getValue() instanceof String)) {
			throw new AdapterRuleException("Pattern adapter can only be applied to strings");
		}
		if (this.fPattern == null) {
			this.fPattern = Pattern.compile(this.fMatch);
		}
		if (this.fStandardReplacer == null) {
			this.fStandardReplacer = new StandardReplacer(this.fReplace, Collections.emptyMap());
		}

		Matcher matcher = this.fPattern.matcher(result.getValue().toString());
		// find() accepts a partial match. For pattern (\d+) on "ab12cd" the groups are ["12",
		// "12"]. The text outside the match never reaches the replacer, so only what the replace
		// string builds from these groups remains.
		if (matcher.find()) {
			List<String> groups = new ArrayList();
			for (int i = 0; i <= matcher.groupCount(); i++) {
				groups.add(matcher.group(i));
			}
			result.setMatched(true);
			Map<String, ?> m = result.getParameters();
			result.setValue(
					(m.isEmpty() ? this.fStandardReplacer : new StandardReplacer(this.fReplace, m)).replace(groups));
		}
		return result;
	}
}
