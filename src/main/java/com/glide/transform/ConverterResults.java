/*
 * Variant of ConverterResult that carries a list of values instead of a single value, for
 * list-producing adapter rules. The inherited single value stays null, so getStringValue yields an
 * empty string unless a value is set. It keeps its own parent link typed as ConverterResults, and
 * the overridden getParent, getHistory and getRootValue walk that chain.
 */
package com.glide.transform;

import com.glide.transform.adapter.ListProducingAdapterRule;
import com.glide.transform.transformer.TransformerRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ConverterResults")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConverterResults extends ConverterResult {

    private List<? extends Object> fValues;
    /**
     * Separate from the inherited parent field; only the constructor taking a ConverterResults
     * parent sets it.
     */
    private ConverterResults fParent;

    /**
     * For JAXB unmarshalling, which fills the list and the parameters map, so both start out
     * mutable.
     */
    private ConverterResults() {
        this(new ArrayList<Object>(), new HashMap<String, Object>(), null);
    }

    public ConverterResults(List<? extends Object> values) {
        this(values, null, null);
    }

    public ConverterResults(ConverterResult parent, ListProducingAdapterRule adapterRule) {
        super(parent, adapterRule);
    }

    public ConverterResults(ConverterResults parent, ListProducingAdapterRule adapterRule) {
        // Shares the parent's list and parameters map by reference. The adapter rule goes through
        // the package-private setter because the delegated constructor takes none.
        this(parent.getValues(), parent.getParameters(), parent.getTransformerRule());
        super.setAdapterRule(adapterRule);
        this.fParent = parent;
    }

    public ConverterResults(List<Object> values, TransformerRule recordTransformerRule) {
        this(values, null, recordTransformerRule);
    }

    /**
     * A null parameters map becomes an empty immutable map in the superclass constructor.
     */
    public ConverterResults(List<? extends Object> cr, Map<String, ?> parameters, TransformerRule recordTransformerRule) {
        super(null, parameters, recordTransformerRule);
        fValues = cr;
    }

    @Override
    public List<? extends ConverterResult> getHistory() {
        List<ConverterResults> history = new ArrayList<ConverterResults>();
        ConverterResults r = this;
        while ((r = r.getParent()) != null) {
            history.add(r);
        }
        return history;
    }

    @Override
    public ConverterResults getRootValue() {
        ConverterResults r = this;
        while (r.getParent() != null) {
            r = r.getParent();
        }
        return r;
    }

    public List<? extends Object> getValues() {
        return fValues;
    }

    public void setValues(List<Object> values) {
        this.fValues = values;
    }

    @Override
    public ConverterResults getParent() {
        return fParent;
    }

}
