/*
 * Replaces every regex match in the value's string form with the replacement through
 * Matcher.replaceAll, so $n group references in the replacement apply.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplaceAdapterRule extends AdapterRule {
  private final String fMatchRegex;
  private final String fReplacement;
  
  public RegexReplaceAdapterRule(String name, String matchRegex, String replacement) {
    this(name, matchRegex, replacement, null);
  }
  
  public RegexReplaceAdapterRule(String name, String matchRegex, String replacement, String id) {
    super(id, name);
    this.fMatchRegex = matchRegex;
    this.fReplacement = replacement;
  }

  
  public AdapterRuleType getRuleType() {
    return AdapterRuleType.REGEX_REPLACE;
  }
  
  public Map<String, String> getSerializableFields() {
    Map<String, String> fieldsMap = new LinkedHashMap();
    
    fieldsMap.put("adapterRuleType", getRuleType().toString());
    fieldsMap.put("matchRegex", this.fMatchRegex);
    fieldsMap.put("replacementRegex", this.fReplacement);
    return fieldsMap;
  }
  
  protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
    // A null value or a null regex returns the result unchanged.
    if (result.getValue() == null || this.fMatchRegex == null) return result;
    
    // The regex is compiled again on every call.
    Matcher matcher = Pattern.compile(this.fMatchRegex).matcher(result.getValue().toString());
    boolean found = matcher.find();
    // replaceAll resets the matcher, so the earlier find() does not skip the first match: "a"
    // replaced by "o" in "banana" gives "bonono". The value is rewritten as a String even when
    // nothing matched, so an Integer 5 becomes "5".
    result.setValue(matcher.replaceAll(this.fReplacement));
    // The result is marked matched only when the regex found something in the value.
    if (found) result.setMatched(true);

    return result;
  }
}
