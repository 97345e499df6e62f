package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.conversion.TypeConverter;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * An "Adapter Rule" is an operation that is performed on an input object to produce a desired output object.
 *
 * Adapter rules implement the Template (aka Template method) OOP pattern. Where subclasses simply provide implemenations/definitions
 * for the discrete operations of the high-level algorithms.
 *
 * <b>Input</b>:
 *
 * There are three valid inputs that can be passed into the operations for running a glide transform. They are as follows:
 *
 * 1. A {@link ConverterResult} object
 * 2. A native java object
 * 3. A list of {@link ConverterResult} objects
 *
 * In #2, the native object will be placed inside a {@link ConverterResult} object and then used accordingly.
 *
 *
 * <b>Output</b>:
 *
 * Will output a {@link ConverterResult} object
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ConcatAdapterRule.class, CalculationAdapterRule.class, CurrencyAdapterRule.class, DurationAdapterRule.class,
    FormatAdapterRule.class, PatternAdapterRule.class, ReplaceAdapterRule.class, SplitAdapterRule.class, MapAdapterRule.class
})
public abstract class AdapterRule {


    /**
     * @return the type associated with the actual class that implements AdapterRule
     */
    public abstract AdapterRuleType getRuleType();

    /**
     * Returns a map of serializable fields for an AdapterRule class.
     * Child classes of AdapterRule should override this method.
     *
     * @return Map<String, String>
     */
    public abstract Map<String, String> getSerializableFields();

    /**
     * The string representation of an adapter rule should print its own type.
     */
    public String toString() {
        // Every log line is prefixed with this string, so it depends on each subclass returning a
        // non-null rule type.
        return getRuleType().toString();
    }

    /**
     * The name is an alias given to this Adapter Rule.
     */
    final String fName;
    // Null for rules built with the no-arg constructor.
    final String fId;


    /**
     * The default precision to be used in this Adapter Rule's calculations
     */
    private final static String ADAPTER_PRECISION_PROPERTY_NAME = "com.glide.transform.adapter.precision";
    // The default of 21 significant digits applies unless the property is set; CONTEXT below reads
    // it once, when the class is loaded.
    final static GlideProperty ADAPTER_PRECISION_PROPERTY = new GlideProperty(ADAPTER_PRECISION_PROPERTY_NAME, 21);

    /**
     * Used to decide whether to restrict scientific notation of very small or large decimal values (and trimming of trailing zeroes)
     */
    private final static String ADAPTER_RESTRICT_SCIENTIFIC_NOTATION_PROPERTY_NAME = "com.glide.transform.adapter.restrict_scientific_notation";
    final static GlideProperty ADAPTER_RESTRICT_SCIENTIFIC_NOTATION_PROPERTY = new GlideProperty(ADAPTER_RESTRICT_SCIENTIFIC_NOTATION_PROPERTY_NAME, false);

    /**
     * The default rounding mode to be used in this Adapter Rule's calculations
     */
    final static RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    /**
     * Accuracy constants for number calculations
     */
    final static MathContext CONTEXT = new MathContext(ADAPTER_PRECISION_PROPERTY.getInt(), DEFAULT_ROUNDING_MODE);

    /**
     * The type converter used for this Adapter Rule is a transient property (it is not serialized).
     *
     * This is a protected member so that child classes can easily access without having to call getter.
     */
    protected transient TypeConverter fTypeConverter;

    /**
     * Creates a fresh type converter for this adapter rule.
     */
    public void setTypeConverter() {
        // Each call creates a new converter, so any state held by the previous converter is
        // dropped.
        fTypeConverter = new TypeConverter();
    }



    /**
     * Standard convenience/general use constructor
     * @param id the id of this rule
     * @param name the name that this rule should be bound to
     */
    protected AdapterRule(String id, String name) {
        fId = id;
        fName = name;
        // Both constructors end here, so every rule has a converter before evaluate runs.
        setTypeConverter();
    }

    /**
     * No-arg constructor for deserialization
     */
    AdapterRule() {
        // With a null name, getLogMessage leaves out the "with name" part.
        fId = null;
        fName = null;
        setTypeConverter();
    }

    /**
     * Internal implementation to be overridden by child classes (template method pattern).
     *
     * @param input input object to be processed as defined by the adapter rule
     * @return the converted value of the input wrapped in the {@link ConverterResult}
     * @throws AdapterRuleException when something goes wrong internally in the application of this adapter rule.
     */
    protected abstract ConverterResult evaluate0(ConverterResult input) throws AdapterRuleException;

    /**
     * Applies this rule to every element of the list. Errors are recorded on the failing element
     * instead of aborting the batch.
     *
     * @param inputList list of input objects wrapped in ConverterResults object to be processed as defined by the adapter rule
     * @return the same list with each element converted, or null when the input list is null
     */
    protected List<ConverterResult> evaluate0(List<ConverterResult> inputList) {
        // A null list gives back null, not an empty list.
        if (null == inputList) return null;

        // This runs once before any element is processed, even when the list is empty.
        evaluatePerBatch(inputList);

        for (ConverterResult cr : inputList) {
            try {
                // The return value is ignored. A subclass must change cr in place, for example
                // through setValue, for its result to show up in the returned list.
                evaluate0(cr);
            } catch (AdapterRuleException e) {
                // One failing element does not stop the rest. Its message is stored on that
                // element and logged.
                cr.setError(e.getMessage());
                logWarn(e.getMessage());
            }
        }

        return inputList;
    }

    // Occurs once every time evaluate0 is called
    protected void evaluatePerBatch(List<ConverterResult> inputList) {}

    /**
     * Wraps the input into a new {@link ConverterResult} bound to this rule and evaluates it.
     * Errors are recorded on the returned result.
     *
     * @param input the input (or "source") object to be processed based on the unique implementation of this adapter.
     * @return the converted value of the input wrapped into a {@link ConverterResult}
     */
    public ConverterResult evaluate(ConverterResult input) {
        ConverterResult result = new ConverterResult(input, this);
        try {
            // evaluate0 works on the new wrapper, and that wrapper is returned even when
            // evaluation fails.
            evaluate0(result);
        } catch (AdapterRuleException e) {
            result.setError(e.getMessage());
            logWarn(e.getMessage());
        }
        return result;
    }



    /**
     * This is used for use cases where the adapter's caller does not need to specify parameters;
     * an empty parameter map is used.
     */
    public ConverterResult evaluate(Object input) {
        return this.evaluate(input, Collections.emptyMap());
    }

    /**
     * This signature should be used in situations where the caller can specify parameters.
     *
     * @return a ConverterResult
     */
    public ConverterResult evaluate(Object input, Map<String, ?> parameters) {
        ConverterResult inputResult;
        // An existing ConverterResult has its parameters replaced and the object returned by
        // setParameters is used. Any other input, including null, is wrapped with no rule bound.
        inputResult = (input instanceof ConverterResult) ? ((ConverterResult)input).setParameters(parameters) : new ConverterResult(input, parameters, null);
        return evaluate(inputResult);
    }

    // inputList must not be null. parameters is read by position, so it needs at least as many
    // entries as inputList. Each wrapper also records its index i.
    public final List<ConverterResult> evaluate(List<ConverterResult> inputList, List<Map<String, ?>> parameters) {
        List<ConverterResult> results = new ArrayList<>(inputList.size());
        int i = 0;
        for (ConverterResult cr : inputList) {
            results.add(new ConverterResult(cr, this, i).setParameters(parameters.get(i)));
            i++;
        }

        // This goes through the list path, so evaluatePerBatch runs once for the whole batch.
        return evaluate0(results);
    }

    /**
     * @return the name of the adapter, or null if not set
     */
    public String getName() {
        return fName;
    }
    public String getId() {return fId;}


    /**
     * Logging helpers that prefix the message with this rule's type and name
     */
    protected void logWarn(Object o) {
        Log.warn(getLogMessage(o));
    }
    protected void logInfo(Object o) {
        Log.info(getLogMessage(o));
    }
    protected void logDebug(Object o) {
        Log.debug(getLogMessage(o));
    }

    private String getLogMessage(Object o) {
        // For example, a MAP rule named x logs "MAP with name x: msg". When StringUtil.nil(fName)
        // is true, it logs "MAP: msg".
        return (StringUtil.nil(fName)) ? this + ": " + o : this + " with name " + fName + ": " + o;
    }

    public static final String STRING = "string";
    public static final String LONG = "long";
    public static final String INTEGER = "integer";
    public static final String DECIMAL = "decimal";
    public static final String BIGDECIMAL = "bigdecimal";
    public static final String FLOAT = "float";
    public static final String LONGINT = "longint";
}
