/*
 * Decides whether a transformer result keeps its debug data, using triggers registered for the
 * transformer ID. Those triggers are tested in this order: against the source record, then per row
 * entry against the entry's value, then against its root value. The first trigger that matches
 * causes a debug dump to be logged and the result to be returned intact. If none matches, the
 * source record, transformer definition and result history are removed before the result is
 * returned. Trigger lists are looked up again on every call.
 */
package com.glide.transform;

import com.glide.transform.transformer.TransformerResult;
import com.glide.transform.trigger.TransformerTrigger;
import com.glide.transform.trigger.TransformerTriggers;
import com.glide.util.Log;

import java.util.List;
import java.util.Map;

public class CaptureFilter {
    private static final int INITIAL_STRINGSBUILDER_SIZE = 32 * 1024;
    /**
     * Used both to look up triggers and to label the logged dump.
     */
    private final String fTransformerId;

    public CaptureFilter(final String transformerId) {
        this.fTransformerId = transformerId;
    }

    // if the value on which we trigger on is present in the result, we return that result
    public TransformerResult filter(TransformerResult result) {
        List<TransformerTrigger> transformerTriggers = TransformerTriggers.getNonSymbolTriggers(fTransformerId);
        // A null trigger list means nothing is registered for that lookup, so that check is
        // skipped.
        if (null != transformerTriggers && evaluateCapture(transformerTriggers, result.getSourceRecord())) {
            logDebugInfo(result);
            return result;
        }
        for (Map.Entry<String, ConverterResult> e : result.getRow().entrySet()) {
            transformerTriggers = TransformerTriggers.getTriggersForSymbol(fTransformerId, e.getKey(), false);
            if (null != transformerTriggers && evaluateCapture(transformerTriggers,
                    result.getRow().get(e.getKey()).getStringValue())) {
                logDebugInfo(result);
                return result;
            }
            // The true flag selects triggers tested against the root value, the earliest result in
            // the entry's ConverterResult chain. A value changed by adapters can therefore still
            // be captured by what it was before any change.
            transformerTriggers = TransformerTriggers.getTriggersForSymbol(fTransformerId, e.getKey(), true);
            if (null != transformerTriggers && evaluateCapture(transformerTriggers,
                    result.getRow().get(e.getKey()).getRootValue().getStringValue())) {
                logDebugInfo(result);
                return result;
            }
        }
        // Mutates the passed result in place and returns the same instance.
        return stripDebugInfo(result);
    }

    /**
     * One matching trigger is enough; an empty list yields false.
     */
    private static boolean evaluateCapture(final Iterable<TransformerTrigger> transformerTriggers, final String value) {
        for (final TransformerTrigger trigger : transformerTriggers) {
            if (trigger.evaluate(value)) {
                return true;
            }
        }
        return false;
    }

    private static TransformerResult stripDebugInfo(final TransformerResult result) {
        result.removeSourceRecord();
        result.removeTransformerDefinition();
        result.removeResultHistory();
        return result;
    }

    /**
     * Reads the source record and serialized definition and result, so it only works before
     * stripDebugInfo has removed them.
     */
    private void logDebugInfo(final TransformerResult result) {
        StringBuilder debugXml = new StringBuilder(INITIAL_STRINGSBUILDER_SIZE);
        debugXml.append("\nTransformer ID: ").append(fTransformerId).append("\nSource Record:\n").append(result.getSourceRecord()).append('\n')
                .append('\n').append(result.getSerializedTransformerDefinition()).append('\n')
                .append(result.getSerializedTransformerResult());
        Log.debug(debugXml.toString());
    }

}
