/*
 * Parses a string value with either a named pattern or a custom SimpleDateFormat pattern and
 * rewrites it as "yyyy-MM-dd HH:mm:ss". The input pattern is also handed to AdapterUtils, whose
 * field list and defaults adjust the parsed calendar before it is formatted. Parsing is strict,
 * and failures are mapped to AdapterRuleException messages according to their cause.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@AdapterRuleId(id = "87ef19bfb7333300388487c2de11a9b7")
public class StringToDateAdapterRule extends AdapterRule implements IFlowAdapterRule {

    public static String DATE_FORMAT = "date_format";
    public static String CUSTOM_FORMAT = "custom_format";
    private static final String CUSTOM_VALUE = "custom";

    private String fDateFormat;
    private String fCustomFormat;

    public StringToDateAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
        // The date_format entry must be present, since equals is called on it; "NULL_OVERRIDE" is
        // treated as the custom choice.
        fDateFormat = configParameter.get(DATE_FORMAT).equals("NULL_OVERRIDE") ? "custom" : configParameter.get(DATE_FORMAT).toString();
        // May stay null, which only matters when the custom pattern is chosen.
        fCustomFormat = configParameter.get(CUSTOM_FORMAT) != null ? configParameter.get(CUSTOM_FORMAT).toString() : null;
    }

    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.STRING_TO_DATE;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        return null;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
        if (!(result.getValue() instanceof String)) {
            throw new AdapterRuleException("String to date transform expected input of type string, but received: "
                                                   + (result.getValue() == null ? "null" : result.getValue().getClass().getName()));
        }

        if (result.getValue() != null) {
            try {
                // For the custom choice fCustomFormat is used, and if it is null, constructing
                // SimpleDateFormat throws NullPointerException, which the handler further down
                // reports as a blank custom format.
                String inputFormatString = fDateFormat.equals(CUSTOM_VALUE) ? fCustomFormat : fDateFormat;
                // The formatters are created on every call, so no SimpleDateFormat instance is
                // ever shared between evaluations.
                DateFormat inputFormat = new SimpleDateFormat(inputFormatString);
                // Strict parsing rejects out-of-range fields: with "yyyy-MM-dd", "2021-02-30"
                // fails instead of rolling over to March 2.
                inputFormat.setLenient(false);
                // Output format for glide date/time values
                DateFormat glideDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // DateFormat.parse(String) starts at the beginning of the text and ignores any
                // text left after a successful match.
                Date parsedDate = inputFormat.parse(result.getStringValue());

                // Prep variable for later check
                Calendar calendar = Calendar.getInstance();
                // The calendar and both formatters use the default time zone, so the wall-clock
                // fields carry over unchanged.
                calendar.setTime(parsedDate);

                // Check for unset fields
                ArrayList<Integer> unsetValues = AdapterUtils.getUnsetValues(inputFormatString);
                // Defaults are applied only when the input pattern leaves some fields out.
                if (!unsetValues.isEmpty()) {
                    AdapterUtils.getDefaults(unsetValues, calendar);
                }

                // The value stays a String, now in the fixed output layout.
                result.setValue(glideDateTimeFormat.format(calendar.getTime()));
            } catch (ParseException e) {
                throw new AdapterRuleException("Date format does not match date to be transformed or input is not a string date/time: ",
                        e);
            } catch (NullPointerException e) {
                // The NullPointerException path covers a null custom pattern reaching the
                // SimpleDateFormat constructor.
                throw new AdapterRuleException("Custom date format cannot be blank: ", e);
            } catch (Exception e) {
                // Catches the rest, for example IllegalArgumentException from a pattern with an
                // unknown letter.
                throw new AdapterRuleException("String to date format adapter rule exception: ", e);
            }
        }
        return result;
    }

}
