/*
 * Resolves dotted query paths against a virtual DOM lexicon and returns the JSON text of the
 * matching nodes. A path that has its own node descriptor yields that node's text directly through
 * CorpusDAO. Otherwise the path is shortened one segment at a time until an ancestor node is
 * found, and that ancestor's JSON is queried with the remaining segments through
 * JsonQueryStrategy. A path that fails with an IOException is logged as a warning and maps to
 * null.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.transform.vdom.CorpusDAO;
import com.glide.transform.vdom.NodeDescriptor;
import com.glide.transform.vdom.VirtualDOMLexicon;
import com.glide.util.Log;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class JsonVdomQueryStrategy implements IVdomQueryStrategy {

	private final VirtualDOMLexicon fVirtualDOMLexicon;
	
	public JsonVdomQueryStrategy(VirtualDOMLexicon virtualDOMLexicon) {
		super();
		fVirtualDOMLexicon = virtualDOMLexicon;
	}
	
	/**
	 * Splits paths on literal dots; the escaped dot is not a regex wildcard.
	 */
	static private final Pattern pattern = Pattern.compile("\\.");

	@Override
	public Map<String, Object> getElements(Map<String, String> queryExpressions) throws TransformerException {
		if (null != queryExpressions && !queryExpressions.isEmpty()) {
			// One CorpusDAO, one buffer and one JsonQueryStrategy are shared by all expressions,
			// so the buffer is cleared after every retrieval, including after a failure.
			Map<String, Object> results = Maps.newHashMapWithExpectedSize(queryExpressions.size());
			final CorpusDAO corpusDAO   = new CorpusDAO(fVirtualDOMLexicon);
			final StringBuilder json    = new StringBuilder();
			final JsonQueryStrategy jsonQueryStrategy = new JsonQueryStrategy();
			for (Map.Entry<String, String> qe : queryExpressions.entrySet()) {
				try {
					NodeDescriptor nodeDescriptor = fVirtualDOMLexicon.getNodeDescriptor(qe.getValue());
					if (null == nodeDescriptor) {
						StringBuilder path     = new StringBuilder(qe.getValue());
						String[] pathTokens    = pattern.split(path);
						int subLength = pathTokens.length - 1;
						// Walks up from the full path. For "a.b.c" (subLength 2), it tries "a.b"
						// with i = 2 and then "a" with i = 1. A hit at "a.b" leaves subLength 2,
						// so the remaining query is "$.c". A path without a dot skips the loop and
						// stays unresolved.
						i_nextLeveUp_:
						for (int i = subLength; i > 0; i--) {
							path.setLength(path.lastIndexOf("."));
							nodeDescriptor = fVirtualDOMLexicon.getNodeDescriptor(path.toString());
							if (null != nodeDescriptor) {
								// subLength becomes the index of the first token that the matched
								// ancestor path does not cover.
								subLength = i;
								break i_nextLeveUp_;
							}
						}
						Object value = null;
						if (null != nodeDescriptor) {
					        corpusDAO.retrieveNode(json, nodeDescriptor);
					        String subPath = assemblePath(pathTokens, subLength);
					        value          = jsonQueryStrategy.getElement(json.toString(), subPath);
					        json.setLength(0);
						}
						// An unresolved path still gets its key, mapped to null.
						results.put(qe.getKey(), value);
					} else {
				        corpusDAO.retrieveNode(json, nodeDescriptor);
				        results.put(qe.getKey(), json.toString());
				        json.setLength(0);
					}
				} catch (IOException e) {
					logWarn("Path '" + qe.getValue() + "' was not resolved for symbol '" + qe.getKey() + "' - " + e.getMessage());
					json.setLength(0);
					results.put(qe.getKey(), null);
				}
			}
			return results;
		}
		// Null or empty input gives null, not an empty map.
		return null;
	}

	/*
	 * Resolves a single query expression.  If no node matches the full path, the nearest
	 * ancestor node is retrieved and the rest of the path is queried within it.  Paths that
	 * cannot be resolved are logged with a warning and yield null.
	 */
	public Object getElement(String queryExpression) throws TransformerException {
		if (null != queryExpression && !queryExpression.isEmpty()) {
			try {
				Object result;
				StringBuilder json      = new StringBuilder();
				CorpusDAO corpusDAO     = new CorpusDAO(fVirtualDOMLexicon);
				NodeDescriptor nodeDescriptor = fVirtualDOMLexicon.getNodeDescriptor(queryExpression);
				if (null == nodeDescriptor) {
					String[] pathTokens  = pattern.split(queryExpression);
					int subLength        = pathTokens.length - 1;
					i_nextLeveUp_:
					for (int i = subLength; i > 0; i--) {
						queryExpression = queryExpression.substring(0, queryExpression.lastIndexOf("."));
						nodeDescriptor  = fVirtualDOMLexicon.getNodeDescriptor(queryExpression);
						if (null != nodeDescriptor) {
							subLength = i;
							break i_nextLeveUp_;
						}
					}
					Object value = null;
					if (null != nodeDescriptor) {
				        corpusDAO.retrieveNode(json, nodeDescriptor);
				        // The same walk-up as in getElements, but it shortens the query string
				        // itself instead of a copied buffer.
				        String subPath = assemblePath(pathTokens, subLength);
				        value          = new JsonQueryStrategy().getElement(json.toString(), subPath);
				        json.setLength(0);
					}
					result = value;
				} else {
			        corpusDAO.retrieveNode(json, nodeDescriptor);
			        result = json.toString();
			        json.setLength(0);
				}
				return result;
			}  catch (IOException e) {
				logWarn("Path '" + queryExpression + "' was not resolved - " + e.getMessage());
			}
		}
		return null;
	}

	private String assemblePath(String[] pathTokens, int offset) {
		StringBuilder path = new StringBuilder();
		// Builds a JSON path rooted at "$" from the tokens at offset and after, skipping "*"
		// tokens: tokens [a, *, b] with offset 1 give "$.b".
		path.append("$");
        for (int i = offset; i < pathTokens.length; i++) {
            if (!"*".equals(pathTokens[i])) {
                path = path.append(".").append(pathTokens[i]);
            }
        }
		return path.toString();
	}
	
	private void logWarn(Object message) {
		Log.warn("JsonQueryStrategy: " + message);
	}
}
