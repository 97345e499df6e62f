/*
 * Replaces a value with the entry found for its string form in a fixed string map. The map is
 * either given directly or parsed from comma-separated key=value pairs. A hit sets the new value
 * and marks the result matched; a miss or a null value leaves the result untouched.
 */
package com.glide.transform.adapter;

import com.glide.collections.StringList;
import com.glide.transform.ConverterResult;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapAdapterRule extends AdapterRule {
  
  private final AdapterRuleType fAdapterRuleType = AdapterRuleType.MAP;
  private final Map<String, String> fMapValues;
  
  MapAdapterRule() {
    this.fMapValues = null;
  }
  
  public MapAdapterRule(String id, String name, Map<String, String> mapValues) {
    super(id, name);
    // A null map becomes an empty one, so every lookup misses.
    this.fMapValues = (mapValues != null) ? mapValues : Collections.emptyMap();
  }
  
  public MapAdapterRule(String id, String name, String commaSeparatedMap) {
    super(id, name);
    this.fMapValues = parseToMap(commaSeparatedMap);
  }
  
  public MapAdapterRule(String name, String commaSeparatedMap) {
    this(null, name, commaSeparatedMap);
  }

  public MapAdapterRule(String name, Map<String, String> mapValues) {
    this(null, name, mapValues);
  }

  /**
   * Runs after super(id, name), so fName is already set for the warnings. Input a=1,"b"="2" gives
   * {a=1, b=2}, since every double quote is removed. An entry that does not split into exactly two
   * parts is skipped with a warning, and a later duplicate key overwrites an earlier one.
   */
  private Map<String, String> parseToMap(String commaSeparatedMap) {
    StringList stringList = StringUtil.split(commaSeparatedMap, ",");
    if (stringList.isEmpty()) {
      Log.warn(String.format("MapAdapter: %s has an empty map", new Object[] { this.fName }));
    }
    Map<String, String> map = new HashMap<>();
    for (String s : stringList) {
      StringList keyValue = StringUtil.split(s, "=");
      if (keyValue.size() != 2) {
        Log.warn(String.format("MapAdapter: %s has invalid map content \"%s\"", new Object[] { this.fName, commaSeparatedMap }));
      } else {
        map.put(keyValue.get(0).replace("\"", ""), keyValue.get(1).replace("\"", ""));
      } 
    } 
    return map;
  }

  public AdapterRuleType getRuleType() {
    return this.fAdapterRuleType;
  }

  public Map<String, String> getSerializableFields() {
    Map<String, String> fieldsMap = new LinkedHashMap<>();
    fieldsMap.put("adapterRuleType", this.fAdapterRuleType.toString());
    fieldsMap.put("map", this.fMapValues.toString());
    return fieldsMap;
  }

  protected ConverterResult evaluate0(ConverterResult input) {
    if (input.getValue() == null)
      return input; 
    // The lookup uses toString, so an Integer 5 finds the key "5".
    String value = this.fMapValues.get(input.getValue().toString());
    if (value != null) {
      input.setMatched(true);
      input.setValue(value);
    } 
    return input;
  }
}
