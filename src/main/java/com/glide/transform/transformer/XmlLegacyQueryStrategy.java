/*
 * Parses a string as XML and runs each named query against it, returning query names mapped to
 * their text results.
 */
package com.glide.transform.transformer;

import com.glide.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class XmlLegacyQueryStrategy implements IQueryStrategy {

	@Override
	public Map<String, Object> getElements(final Object data, final Map<String, String> queryExpressions) {
		// Null, not an empty map, is returned when the data is not a string or there are no
		// queries.
		if (null == data || !(data instanceof String) || null == queryExpressions || queryExpressions.isEmpty()) {
			return null;
		}
		final Document doc = XMLUtil.parse((String)data);
		Map<String, Object> results = new HashMap<>();
		for (Map.Entry<String, String> qe : queryExpressions.entrySet()) {
			// A disallowed query gets no entry at all, while an allowed query that finds no text
			// maps to null.
			if (XmlSecurity.isQueryDisallowed(qe.getValue())) {
				continue;
			}
			final String result = XMLUtil.getText(doc, qe.getValue());
			results.put(qe.getKey(), (null != result) ? result.toString() : null);
		}
		return results;
	}

}
