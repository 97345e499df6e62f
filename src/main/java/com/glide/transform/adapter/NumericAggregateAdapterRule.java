/*
 * Computes the maximum, minimum or sum of the numeric entries in a Collection, a
 * ComplexObjectCollection or a String of serialized complex-object JSON. The kind comes from
 * aggregate_type at construction. An unknown kind becomes NONE, which is rejected only when
 * evaluate0 runs. Entries are turned into BigDecimal, and those that do not convert are dropped
 * before aggregating.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.draritra.cobject.ComplexObjectCollection;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

@AdapterRuleId(id = "e27b43770f233300f4166fe7c4767e9a")
public class NumericAggregateAdapterRule extends AdapterRule implements IFlowAdapterRule {
  
  public static final String COMPUTATION_ERROR = "Error occurred while computing aggregate on";
  
  public static String INVALID_INPUT_TYPE = "Invalid input value";
  public static String INVALID_AGGREGATE_TYPE = "Invalid aggregate_type argument";
  public static String CO_PARSE_EXCEPTION = "Input is not valid complex object JSON";
  public static String AGGREGATE_TYPE = "aggregate_type";
  
  private String fRawAggregateType;
  
  private AggregateType fAggregateType;
  
  public NumericAggregateAdapterRule(String id, String name, Map<String, ?> configParameter) {
    super(id, name);
    // A missing aggregate_type makes toString throw NullPointerException here.
    this.fRawAggregateType = configParameter.get(AGGREGATE_TYPE).toString();
    this.fAggregateType = AggregateType.from(this.fRawAggregateType);
  }
  
  
  public AdapterRuleType getRuleType() {
    return AdapterRuleType.NUMERIC_AGGREGATE;
  }
  
  public Map<String, String> getSerializableFields() {
    Map<String, String> fieldsMap = new LinkedHashMap();
    fieldsMap.put("adapterRuleType", AdapterRuleType.NUMERIC_AGGREGATE.toString());
    // AggregateType keeps the default enum toString, so this stores the constant name, such as
    // SUM, not the raw configuration text.
    fieldsMap.put("aggregate_type", this.fAggregateType.toString());
    return fieldsMap;
  }

  
  protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
    // The input type is checked before the aggregate kind, so a wrong type is reported even when
    // the kind is also invalid.
    if (!ruleApplies(result.getValue())) throw new AdapterRuleException(INVALID_INPUT_TYPE + ": (" + result.getValue() + ")"); 
	if (fAggregateType.equals(AggregateType.NONE)) throw new AdapterRuleException(
        INVALID_AGGREGATE_TYPE + ": (" + this.fRawAggregateType + ")");
    // A String that fails to deserialize stops here with CO_PARSE_EXCEPTION.
    Stream<BigDecimal> stream = getStreamFrom(result.getValue());
    Optional<BigDecimal> aggregateResult = null;
    switch (this.fAggregateType) {
      case MAX:
        aggregateResult = stream.max(Comparator.naturalOrder());
        break;
      case MIN:
        aggregateResult = stream.min(Comparator.naturalOrder());
        break;
      case SUM:
        // A sum always has a value: with no numeric entries it is zero.
        aggregateResult = Optional.of(stream.reduce(BigDecimal.ZERO, BigDecimal::add));
        break;
      default:
        aggregateResult = Optional.empty();
        break;
    } 
    // Only max or min over no numeric entries reach this branch: for ["x"] the error is set and
    // the value becomes 0.
    if (!aggregateResult.isPresent()) {
      result.setError("Error occurred while computing aggregate on: (" + result.getValue() + ")");
      result.setValue(new BigDecimal(0));
    } else {
      result.setValue(aggregateResult.get());
    } 
    return result;
  }
  
  private boolean ruleApplies(Object value) {
    return (value instanceof ComplexObjectCollection || value instanceof Collection || value instanceof String);
  }
  
  private Stream getStreamFrom(Object converterInput) throws AdapterRuleException {
    Stream streamFromInput;
    // A Collection's own elements are aggregated; a complex object contributes all values of its
    // jpath structure map.
    if (converterInput instanceof Collection) {
      streamFromInput = ((Collection)converterInput).stream();
    } else {
      streamFromInput = streamFromComplexObjectOrComplexObjectJson(converterInput);
    }
    return streamFromInput.map(this::convertToBigDecimal).filter(Objects::nonNull);
  }
  
  private Stream streamFromComplexObjectOrComplexObjectJson(Object input) throws AdapterRuleException {
    ComplexObjectCollection coCollection;
    if (input instanceof String) {
        try {
            coCollection = ComplexObjectCollection.deserialize(String.class.cast(input)).getComplexCollection();
        } catch (Exception e) {
            throw new AdapterRuleException(CO_PARSE_EXCEPTION);
        } 
    } else {
        coCollection = ComplexObjectCollection.class.cast(input);
    } 

    return coCollection.getStructureAsJpathMap().values().stream();
  }

  /**
   * Numbers and numeric Strings convert; other values give null. For example, summing
   * [1, "2.5", 3L, "x"] gives 6.5.
   */
  private BigDecimal convertToBigDecimal(Object input) {
    if (input == null) return null;
    Class inputClass = input.getClass();
    // Double NaN or infinity produce text that BigDecimal rejects, so they are dropped like
    // non-numeric strings.
    if (Number.class.isAssignableFrom(inputClass) || String.class.isAssignableFrom(inputClass)) try {
	  return new BigDecimal(input.toString());
    } catch (NumberFormatException ex) {
	  return null;
    } 
    return null;
  }


  
  enum AggregateType {
    MAX("max"), MIN("min"), SUM("sum"), NONE("");
    
    AggregateType(String value) {
      this.value = value;
    } String value;
    
    /**
     * Matching is exact and case-sensitive: "max" gives MAX, while "Max", null or an unlisted word
     * gives NONE.
     */
    public static AggregateType from(String aggregateType) {
      for (AggregateType type : values()) {
	   if (type.value.equals(aggregateType)) {
	     return type; 
		}
	 } 
      return NONE;
    }
  }
}
