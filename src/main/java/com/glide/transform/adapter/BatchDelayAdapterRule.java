package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes each value through unchanged and sleeps for the configured delay once per batch.
 */
public class BatchDelayAdapterRule extends AdapterRule {

    /**
     * No-arg constructor for deserialization
     */
    BatchDelayAdapterRule() {
        fDelay = 0;
    }

    public BatchDelayAdapterRule(String id, String name, int delay) {
        super(id, name);
        fDelay = delay;
    }

    /**
     * delayMs is in milliseconds and goes straight to Thread.sleep. The id is null.
     */
    public BatchDelayAdapterRule(String name, int delayMs) {
        this(null, name, delayMs);
    }

    public AdapterRuleType getRuleType() {
        return fAdapterRuleType;
    }

    /**
     * Returns a map of serializable fields for an AdapterRule class.
     *
     * @return Map<String, String>
     */
    public Map<String, String> getSerializableFields() {
        Map<String, String> fieldsMap = new LinkedHashMap<>();
        fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
        fieldsMap.put("delay", String.valueOf(fDelay));

        return fieldsMap;
    }

    protected ConverterResult evaluate0(ConverterResult input) {
        // Values pass through unchanged. The only effect of this rule is the pause.
        return input;
    }

    protected void evaluatePerBatch(List<ConverterResult> list) {
        try {
            // The pause happens once per list evaluation, not once per element. Single-value
            // evaluate never reaches this. A negative delay makes Thread.sleep throw
            // IllegalArgumentException, which is not caught here.
            Thread.sleep(fDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return;
    }

    private final AdapterRuleType fAdapterRuleType = AdapterRuleType.MAP;
    private final int fDelay;
}
