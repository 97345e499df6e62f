/*
 * Shifts a date input by a configured duration and writes the result back as "yyyy-MM-dd HH:mm:ss"
 * text. Operation and duration are read once from the config map. Evaluation parses both the input
 * and the duration through AdapterUtils.validateAndParseForDate. It then adds or subtracts their
 * millisecond values on a UTC calendar, clears the milliseconds and reformats. OperationType turns
 * the config text into an operation and falls back to NONE.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

@AdapterRuleId(
  id = "0e9f027173733300b61e66476bf6a78b"
)
public class DateTimeCalculationAdapterRule
  extends AdapterRule
  implements IFlowAdapterRule {

  public static final String OPERATION = "operation";
  public static final String DURATION = "duration";


  protected Date fDate;

  private OperationType fOperation;
  private String fDuration;

  public DateTimeCalculationAdapterRule(String id, String name, Map<String, ?> configParameter) {
    super(id, name);
    // A missing operation becomes "", which OperationType.from maps to NONE.
    String operation = configParameter.get(OPERATION) != null ? configParameter.get(OPERATION).toString() : "";
    fOperation = OperationType.from(operation);
    fDuration = configParameter.get(DURATION) != null ? configParameter.get(DURATION).toString() : "";
  }

  @Override
  public AdapterRuleType getRuleType() {
    return AdapterRuleType.DATETIME_CALCULATION;
  }

  @Override
  public Map<String, String> getSerializableFields() {
    return null;
  }

  @Override
  protected ConverterResult evaluate0(ConverterResult result)
    throws AdapterRuleException {
      logInfo("DateTimeCalculationAdapterRule evaluation started");

      logInfo("InputValue: " + result.getValue());
      Date inputDate = AdapterUtils.validateAndParseForDate(
        result.getValue(),
        getRuleType()
      );
        // An input that does not parse to a date leaves the result untouched.
        if (inputDate == null || fOperation == null || fDuration == null) {
          return result;
      }
      logInfo("InputDate: " + inputDate.getTime());

      // The duration is parsed as a Date, and its getTime value, in milliseconds since the epoch,
      // is used as the amount to shift by.
      Date durationToApply = AdapterUtils.validateAndParseForDate(fDuration, getRuleType());

      Calendar newCalendarInstance = Calendar.getInstance();
      newCalendarInstance.setTimeZone(TimeZone.getTimeZone("UTC"));
      // For NONE, the default branch leaves the calendar at the current time from
      // Calendar.getInstance.
      switch (fOperation) {
        case ADD:
          newCalendarInstance.setTimeInMillis(inputDate.getTime() + durationToApply.getTime());
          break;
        case SUBTRACT:
          // A negative duration is added, so SUBTRACT then moves earlier, just as ADD does. For
          // example, input 10,000 ms with duration -3,000 gives 7,000.
          if(durationToApply.getTime() < 0) {
            newCalendarInstance.setTimeInMillis(inputDate.getTime() + durationToApply.getTime());
            break;
          }
          newCalendarInstance.setTimeInMillis(inputDate.getTime() - durationToApply.getTime());
          break;
        default:
          break;
      }
      logInfo("newCalendarInstance: " + newCalendarInstance.getTime());
      Date UTCNewCalendarDate = null;
      // Clearing milliseconds makes Instant.toString print whole seconds such as "...T10:00:00Z",
      // which the pattern below can parse; a fraction like ".123Z" would not match the literal
      // 'Z'.
      newCalendarInstance.set(Calendar.MILLISECOND, 0);
      try {
        // Both formatters use the JVM default zone, so reading the UTC text here and formatting it
        // below keeps the UTC clock digits in the output.
        UTCNewCalendarDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(newCalendarInstance.getTime().toInstant().toString());
      } catch (ParseException e) {
        e.printStackTrace();
      }
      result.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(UTCNewCalendarDate));
      return result;

  }

  /**
   * from matches exact, case-sensitive text. "Add" gives NONE, and NONE itself is never matched
   * because its value is null.
   */
  enum OperationType {
    ADD("add"),
    SUBTRACT("subtract"),
    NONE(null);

    String value;

    OperationType(String value) {
      this.value = value;
    }

    public static OperationType from(String operationType) {
      for(OperationType type : OperationType.values()) {
        if (type.value != null && type.value.equals(operationType)) {
          return type;
        }
      }
      return NONE;
    }
  }

}
