package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.Map;

/**
 * 
 * IVdomQueryStrategy is an interface that governs the extraction of fields from queried data
 *
 */
public interface IVdomQueryStrategy {


	/**
	 * Unlike IQueryStrategy.getElements, this takes no data argument, only the field-to-expression
	 * map.
	 */
	public Map<String, Object> getElements( Map<String, String> queryExpressions )
			throws TransformerException;

}
