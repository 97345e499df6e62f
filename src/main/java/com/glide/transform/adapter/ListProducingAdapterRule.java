/*
 * Base for rules whose evaluation gives a ConverterResults instead of a single result. Subclasses
 * supply evaluate0, and every evaluate overload ends in evaluate(ConverterResult).
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.ConverterResults;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.Collections;
import java.util.Map;

public abstract class ListProducingAdapterRule extends AdapterRule {
  ListProducingAdapterRule() {}
  
  protected ListProducingAdapterRule(String id, String name) {
    super(id, name);
  }
  
  public abstract AdapterRuleType getRuleType();
  
  public abstract Map<String, String> getSerializableFields();
  
  protected abstract ConverterResults evaluate0(ConverterResult input) throws AdapterRuleException;
  
  public ConverterResults evaluate(ConverterResult input) {
    ConverterResults results = null;
    try {
      // An AdapterRuleException does not propagate: it becomes a ConverterResults for this input
      // and rule, with the message as its error, and is logged as a warning. Other exceptions pass
      // through.
      results = evaluate0(input);
    } catch (AdapterRuleException e) {
      results = new ConverterResults(input, this);
      results.setError(e.getMessage());
      logWarn(e.getMessage());
    } 
    return results;
  }

  public ConverterResults evaluate(Object input) {
    return evaluate(input, Collections.emptyMap());
  }
  
  public ConverterResults evaluate(Object input, Map<String, ?> parameters) {
    // An existing ConverterResult gets the parameters set on it; any other input is wrapped in a
    // new ConverterResult with them.
    return (input instanceof ConverterResult) ? 
      evaluate(((ConverterResult)input).setParameters(parameters)) : 
      evaluate(new ConverterResult(input, parameters, null));
  }
}
