/*
 * Wraps one query strategy fixed at construction and hands each map of queries straight to its
 * getElements, returning that call's result or passing on its TransformerException.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.Map;

public class VdomQueryContext {
    private final IVdomQueryStrategy fVdomQueryStrategy;

    public VdomQueryContext(IVdomQueryStrategy pVdomQueryStrategy) {
        this.fVdomQueryStrategy = pVdomQueryStrategy;
    }

    public Map<String, Object> executeQueries(Map<String, String> pQueries) throws TransformerException {
        return this.fVdomQueryStrategy.getElements(pQueries);
    }
}
