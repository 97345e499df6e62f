/*
 * Converts a string value in a ConverterResult to lower, upper or proper case, according to the
 * CaseType set at construction. The deprecated constructor reads the case from a configuration map
 * through CaseType.from, while the other takes the enum directly. evaluate0 rejects values that
 * are not strings with an AdapterRuleException and otherwise rewrites the value in place.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

@AdapterRuleId(id = "eef1a9c8c76333003884f80bf4c26097")
public class ChangeCaseAdapterRule extends AdapterRule

    implements IFlowAdapterRule {
   public static String CASE_TYPE = "case_type";
   private CaseType fCaseType;

   @Deprecated
   public ChangeCaseAdapterRule(String id, String name, Map<String, ?> configParameter) {
      super(id, name);
      // A missing "case_type" entry leaves fCaseType null. Any other entry is turned to text and
      // mapped by CaseType.from.
      fCaseType = configParameter.get(CASE_TYPE) != null ? CaseType.from(configParameter.get(CASE_TYPE)
         .toString()) : null;
   }

   public ChangeCaseAdapterRule(String id, String name, CaseType caseType) {
      super(id, name);
      fCaseType = caseType;
   }

   @Override
   public AdapterRuleType getRuleType() {
      return AdapterRuleType.CHANGE_CASE;
   }

   @Override
   public Map<String, String> getSerializableFields() {
      Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
      fieldsMap.put("adapterRuleType", getRuleType().toString());
      // Writes the enum constant name, such as TO_UPPER.
      fieldsMap.put(CASE_TYPE, fCaseType.toString());
      return fieldsMap;
   }

   @Override
   protected ConverterResult evaluate0(final ConverterResult result) throws AdapterRuleException {
      // Null input fails here as well and is reported as "null" in the message.
      if (!(result.getValue() instanceof String)) {
         final String valueType = (result.getValue() == null ? "null" : result.getValue()
            .getClass()
            .getName());
         throw new AdapterRuleException(
            "Change case transform expected input of type string, but received: " + valueType);
      }
      if (result.getValue() != null) {
         // NONE leaves the value unchanged. This rule never calls setMatched on the result.
         switch (fCaseType) {
            case TO_LOWER:

               result.setValue(result.getStringValue()
                  .toLowerCase());
               break;
            case TO_UPPER:

               result.setValue(result.getStringValue()
                  .toUpperCase());
               break;
            case TO_PROPER:

               // capitalizeFully lowercases each word, then capitalizes the first letter after a
               // space, hyphen, slash or backslash, so "mary-ANN o/brien" becomes "Mary-Ann
               // O/Brien".
               result.setValue(WordUtils.capitalizeFully(result.getStringValue(), new char[] { ' ', '-', '/', '\\' }));
               break;
            default:
               break;
         }
      }
      return result;
   }



   public enum CaseType {
      TO_UPPER("toUpper"),
      TO_LOWER("toLower"),
      TO_PROPER("toProper"),
      NONE("");

      String value;

      CaseType(String value) {
         this.value = value;
      }

      /**
       * Compares against the configuration text, not the constant name, and is case-sensitive.
       * "toUpper" maps to TO_UPPER, while "TO_UPPER", null or any unknown text falls back to NONE.
       */
      public static CaseType from(String caseType) {
         for (CaseType type : CaseType.values()) {
            if (type.value.equals(caseType)) {
               return type;
            }
         }
         return NONE;
      }
   }
}
