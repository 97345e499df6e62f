/*
 * Runs each named query expression against a ComplexObject and returns the values it finds, keyed
 * by name.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;
import com.draritra.cobject.ComplexObject;

import java.util.HashMap;
import java.util.Map;

public class ComplexObjectQueryStrategy implements IQueryStrategy {

    @Override
    public Map<String, Object> getElements(Object data,Map<String, String> queryExpressions) throws TransformerException {
        // Returns null when the data is not a ComplexObject, or when there are no expressions.
        if (null != data && data instanceof ComplexObject && null != queryExpressions && !queryExpressions.isEmpty()) {
            final ComplexObject cobject = (ComplexObject) data;
            final Map<String, Object> results = new HashMap<String, Object>();
            for (Map.Entry<String, String> qe : queryExpressions.entrySet()) {
                // The value found at each expression's path is stored under that expression's key.
                results.put(qe.getKey(), cobject.getValue(qe.getValue()).getValue());
            }
            return results;
        }
        return null;
    }
}
