package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.IncompleteStructureException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class JdbcQueryStrategy implements IQueryStrategy {
	private static final String ALL_ELEMENTS_PATH = "//";

	/**
	 * Retrieve and map content for given symbols
	 * 
	 * @param data
	 *            Document data to perform the search in
	 * @param queryExpressions
	 *            Symbol/XPath pairs
	 * @return Map of content, keyed by symbol
	 * @throws TransformerException 
	 */
	@Override
	public Map<String, Object> getElements(Object data, Map<String, String> queryExpressions) throws TransformerException {
		// Missing or non-String data, or no expressions, gives null rather than an empty map.
		if ((null == data) || !(data instanceof String)
				|| (null == queryExpressions) || queryExpressions.isEmpty()) {
			return null;
		}
		
		Map<String, Object> results = new HashMap<String, Object>();

		for (Map.Entry<String, String> qe : queryExpressions.entrySet()) {

			try {
				// The text is parsed again for every expression.
				Document doc = XMLUtil.parse((String) data);
				// The "//" prefix matches the element at any depth, so "id" is searched as "//id".
				String result = XMLUtil.getText(doc,
						ALL_ELEMENTS_PATH + qe.getValue());
				
				// insert literal value or null if not found
				results.put(qe.getKey(), (null != result) ? result : null);
			} catch (Exception e) {
				// Any failure aborts the whole call; no partial map is returned.
				throw new IncompleteStructureException(e);
			}
		}

		return results;
	}

}
