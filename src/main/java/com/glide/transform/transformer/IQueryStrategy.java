package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.Map;

/**
 * 
 * IQueryStrategy is an interface that governs the extraction of fields from queried data
 *
 */
public interface IQueryStrategy {

	/**
	 * May return null instead of throwing; DsrQueryStrategy does so for unusable input.
	 */
	public Map<String, Object> getElements(Object data, Map<String, String> queryExpressions) throws TransformerException;

}
