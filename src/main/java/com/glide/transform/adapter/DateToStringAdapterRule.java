/*
 * Formats a date input as text in UTC, using a pattern fixed at construction. The pattern is
 * either the configured date_format or, when that is "custom" or "NULL_OVERRIDE", the
 * custom_format entry. A null input value is returned unchanged.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

@AdapterRuleId(
  id = "9e6318a9b7333300388487c2de11a93c"
)
public class DateToStringAdapterRule
  extends AdapterRule
  implements IFlowAdapterRule {

  public static String DATE_FORMAT = "date_format";
  public static String CUSTOM_FORMAT = "custom_format";
  private static final String CUSTOM_VALUE = "custom";

  private String fDateFormat;
  private String fCustomFormat;

  public DateToStringAdapterRule(String id, String name, Map<String, ?> configParameter) {
    super(id, name);
    // date_format must be present in the map, since equals is called on its value directly;
    // "NULL_OVERRIDE" is turned into the "custom" marker.
    fDateFormat = configParameter.get(DATE_FORMAT).equals("NULL_OVERRIDE") ? CUSTOM_VALUE : configParameter.get(DATE_FORMAT).toString();
    fCustomFormat = configParameter.get(CUSTOM_FORMAT) != null ? configParameter.get(CUSTOM_FORMAT).toString() : null;
  }

  @Override
  public AdapterRuleType getRuleType() {
    return AdapterRuleType.DATE_TO_STRING;
  }

  @Override
  public Map<String, String> getSerializableFields() {
    return null;
  }

  @Override
  protected ConverterResult evaluate0(ConverterResult result)
    throws AdapterRuleException {
      if (result.getValue() != null) {
        try {
          // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and a null
          // custom pattern gives NullPointerException; both are rethrown below with clearer
          // messages.
          DateFormat formatForInputParsing = new SimpleDateFormat(fDateFormat.equals(CUSTOM_VALUE) ? fCustomFormat : fDateFormat);
          formatForInputParsing.setTimeZone(TimeZone.getTimeZone("UTC"));
          Date input = AdapterUtils.validateAndParseForDate(result.getValue(), getRuleType());
          result.setValue(formatForInputParsing.format(input)); 
        } catch(IllegalArgumentException e) {
          throw new IllegalArgumentException("Invalid custom date format: "+e.getMessage());
        } catch(NullPointerException e) {
          throw new NullPointerException("Custom date format cannot be blank");
        }
      }
    return result;
  }
}
