/*
 * Appends text to the value of a ConverterResult: either a fixed string, or the parameter named by
 * that string, as chosen by the isSymbol flag. The flag is kept only as the rule type, which
 * getRuleType, isSymbol and hasSymbol all read. getSymbols and withNewSymbols expose the concat
 * string as the rule's single symbol. A caller can rename it and get back a new rule with the same
 * name, id and mode.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class ConcatAdapterRule extends AdapterRule

   implements ISymbolicAdapterRule {
   private final AdapterRuleType fAdapterRuleType;
   private final String fConcatString;

   /**
    * Leaves both the type and the string null.
    */
   ConcatAdapterRule() {
      fAdapterRuleType = null;
      fConcatString = null;
   }

   public ConcatAdapterRule(String name, String concatString, boolean isSymbol) {
      this(name, concatString, isSymbol, null);
   }

   public ConcatAdapterRule(String name, String concatString, boolean isSymbol, String id) {
      super(id, name);
      fAdapterRuleType = isSymbol ? AdapterRuleType.CONCATENATE_SYMBOL : AdapterRuleType.CONCATENATE_STRING;
      // Validate.notNull throws NullPointerException naming the rule when no string is given.
      fConcatString = Validate.notNull(concatString,
         "Null concat string provided for concat adapter rule: " + name);
   }

   @Override
   public AdapterRuleType getRuleType() {
      return fAdapterRuleType;
   }

   @Override
   public Map<String, String> getSerializableFields() {
      Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
      fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
      fieldsMap.put("concatString", fConcatString);
      return fieldsMap;
   }

   @Override
   protected ConverterResult evaluate0(final ConverterResult result) {
      // In symbol mode fConcatString is a key into the result's parameters. Value "abc" with
      // literal "-x" gives "abc-x"; with symbol "suffix" and parameters {suffix=42} it gives
      // "abc42". A null value or a missing parameter counts as an empty string.
      Object s = isSymbol() ? result.getParameters()
         .get(fConcatString) : fConcatString;
      result.setValue(Objects.toString(result.getValue(), "") + Objects.toString(s, ""));
      result.setMatched(true);
      return result;
   }

   public String getConcatString() {
      return fConcatString;
   }

   public boolean isSymbol() {
      return fAdapterRuleType == AdapterRuleType.CONCATENATE_SYMBOL;
   }

   @Override
   public boolean hasSymbol() {
      return isSymbol();
   }

   @Override
   public Set<String> getSymbols() {
      // The string is returned as a symbol even when the rule is a literal concatenation.
      return Collections.singleton(fConcatString);
   }

   @Override
   public ConcatAdapterRule withNewSymbols(Map<String, String> withNewSymbols) {
      Set<String> symbols = getSymbols();
      // Exactly one replacement is expected, and it is looked up under the current string. A map
      // without that key yields null, which the constructor rejects.
      Preconditions.checkArgument(withNewSymbols.size() == symbols.size(), "Unexpected number of new symbols");
      return new ConcatAdapterRule(fName, withNewSymbols.get(symbols.iterator()
         .next()), isSymbol(), fId);
   }
}
