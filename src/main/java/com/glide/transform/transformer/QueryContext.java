/*
 * Dispatches query execution to one of two strategies. Each constructor sets one strategy and
 * leaves the other null. Each executeQueries overload then delegates only to its matching
 * strategy: the data-taking overload to the query strategy, and the data-less overload to the
 * virtual DOM strategy.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.Map;

public class QueryContext {

	private final IQueryStrategy fQueryStrategy;
	private final IVdomQueryStrategy fVdomQueryStrategy;
	
	public QueryContext(IQueryStrategy queryStrategy){
		fQueryStrategy = queryStrategy;
		fVdomQueryStrategy = null;
	}

	public QueryContext(IVdomQueryStrategy vDomQueryStrategy) {
		fQueryStrategy = null;
		fVdomQueryStrategy = vDomQueryStrategy;
	}
	
	
	public Map<String, Object> executeQueries(Object data, Map<String, String> queryExpressions) throws TransformerException {
		return fQueryStrategy.getElements(data, queryExpressions);
	}

	public Map<String, Object> executeQueries(Map<String, String> queryExpressions) throws TransformerException {
		return fVdomQueryStrategy.getElements(queryExpressions);
	}
}
