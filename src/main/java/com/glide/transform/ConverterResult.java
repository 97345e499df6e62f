/*
 * Holds one value as it passes through a chain of adapter rules. Each derived result points to the
 * result it came from, copies its value, shares its parameters map and keeps its record
 * transformer rule. It then records its own adapter rule, match flag and error. Walking the parent
 * links yields the history, the root value, whether any step matched, and an error message
 * gathered from every step.
 */
package com.glide.transform;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.transformer.TransformerRule;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ConverterResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConverterResult {

    private boolean fMatched;
    private Object fValue;
    private ConverterResult fParent;
    private String fError;
    private AdapterRule fAdapterRule;
    private final TransformerRule fRecordTransformerRule;
    /**
     * Shared by reference with every result derived from this one; an empty immutable map when
     * none was given.
     */
    private Map<String, ?> fParameters;

    /**
     * Zero unless the batch constructor sets it.
     */
    private int fBatchPosition;

    /**
     * For JAXB unmarshalling, which fills the parameters map, so it starts out mutable.
     */
    private ConverterResult() {
        this(null, new HashMap<String, Object>(), null);
    }

    public ConverterResult(Object value) {
        this(value, null, null);
    }

    public ConverterResult(ConverterResult parent, AdapterRule adapterRule) {
        this(parent.getValue(), parent.fParameters, parent.fRecordTransformerRule);
        this.fParent = parent;
        this.fAdapterRule = adapterRule;
    }

    public ConverterResult(ConverterResult parent, AdapterRule adapterRule, int batchPosition) {
        this(parent.getValue(), parent.fParameters, parent.fRecordTransformerRule);
        this.fParent = parent;
        this.fAdapterRule = adapterRule;
        this.fBatchPosition = batchPosition;
    }

    public ConverterResult(Object value, TransformerRule recordTransformerRule) {
        this(value, null, recordTransformerRule);
    }

    public ConverterResult(Object value, Map<String, ?> parameters, TransformerRule recordTransformerRule) {
        // A ConverterResult passed as the value is unwrapped one level; wrapping a result that
        // holds "abc" stores "abc", not the wrapper.
        this.fValue = (value instanceof ConverterResult) ? ((ConverterResult) value).fValue : value;
        this.fParameters = (parameters == null) ? Collections.<String, Object> emptyMap() : parameters;
        this.fRecordTransformerRule = recordTransformerRule;
    }

    public boolean isMatched() {
        return fMatched;
    }

    /**
     * Checks this result first and then each ancestor, so a match anywhere up the chain counts.
     */
    public boolean anyMatched() {
        ConverterResult r = this;
        do {
            if (r.isMatched()) {
                return true;
            }
            r = r.getParent();
        } while (r != null);
        return false;
    }

    public void setMatched(boolean isMatched) {
        this.fMatched = isMatched;
    }

    /**
     * Excludes this result; the nearest parent comes first and the root last.
     */
    public List<? extends ConverterResult> getHistory() {
        List<ConverterResult> history = new ArrayList<ConverterResult>();
        ConverterResult r = this;
        while ((r = r.getParent()) != null) {
            history.add(r);
        }
        return history;
    }

    /**
     * Returns this result itself when it has no parent.
     */
    public ConverterResult getRootValue() {
        ConverterResult r = this;
        while (r.getParent() != null) {
            r = r.getParent();
        }
        return r;
    }

    public Object getValue() {
        return fValue;
    }

    public void setValue(Object value) {
        this.fValue = value;
    }

    public ConverterResult getParent() {
        return fParent;
    }

    public Map<String, ?> getParameters() {
        return fParameters;
    }

    public ConverterResult setParameters(Map<String, ?> parameters) {
        this.fParameters = parameters;
        return this;
    }

    public String getError() {
        // The message embeds toString, i.e. the value text: error "bad" on value 7 gives "Error:
        // bad\nEvaluating: 7". An unset error gives an empty string.
        return fError == null ? "" : "Error: " + fError + "\nEvaluating: " + this;
    }

    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();
        getErrorMessage(sb);
        return sb.toString();
    }

    /**
     * Appends this result's error before its ancestors' errors, each on a new line prefixed with "
     * - ". Steps without an error add nothing.
     */
    private void getErrorMessage(StringBuilder sb) {
        if (!StringUtil.nil(getError())) {
            sb.append("\n - ").append(getError());
        }
        if (fParent != null) {
            fParent.getErrorMessage(sb);
        }
    }

    public void setError(String error) {
        this.fError = error;
    }

    public AdapterRule getAdapterRule() {
        return fAdapterRule;
    }

    void setAdapterRule(AdapterRule adapterRule) {
        this.fAdapterRule = adapterRule;
    }

    public TransformerRule getTransformerRule() {
        return fRecordTransformerRule;
    }

    public int getBatchPosition() {
        return fBatchPosition;
    }

    public String getStringValue() {
        return fValue == null ? "" : fValue.toString();
    }

    public String debugString() {
        return new StringBuilder("ConverterResult [ Value: ").append(fValue).append(", AdapterRule: ").append(fAdapterRule)
                .append(", RecordTransformerRule: ").append(fRecordTransformerRule).append(" ]").toString();
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
