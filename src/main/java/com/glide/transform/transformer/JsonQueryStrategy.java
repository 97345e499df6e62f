package com.glide.transform.transformer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.glide.transform.transformer.exceptions.IncompleteStructureException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.Log;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;

/**
 * A facade to the JSONPath implementation. 
 */
public class JsonQueryStrategy implements IQueryStrategy {
	
	/*
	 * Denote a JSON string literal
	 */
	static final String fJsonStringRegEx = "^\".*\"$";

	/*
	 * Denote a JSON string literal, capturing its content without the quotes
	 */
	static final String fJsonRawStringRegEx = "^\"(.*)\"$";
	
	/*
	 * Denote a json object that contains primitives (ints and numbers) or booleans or null
	 */
	static final String fJsonPrimitiveRegEx = "^[0-9.]+$|^false$|^true$|^null$";
	
	/*
	 * Compiled form of a JSON literal string
	 */
	static final Pattern fJsonStringPattern = Pattern.compile(fJsonStringRegEx);
	
	/*
	 * Compiled form of a JSON string (literal, but with capture group removing quotes)
	 */
	static final Pattern fJsonRawStringPattern = Pattern.compile(fJsonRawStringRegEx);
	
	/*
	 * Compiled form of a JSON primitive
	 */
	static final Pattern fJsonPrimitivePattern = Pattern.compile(fJsonPrimitiveRegEx);
	
	/**
	 * Retrieve and map content for given symbols
	 * 
	 * @param data
	 *            Document data to perform the search in
	 * @param queryExpressions
	 *            Symbol/JSONPath pairs
	 * @return Map of content, keyed by symbol, or null if data is missing
	 * @throws TransformerException 
	 */
	@Override
	public Map<String, Object> getElements(Object data, Map<String, String> queryExpressions) throws TransformerException {
		// Missing or non-String data, or no expressions, gives null; empty data gives an empty map
		// instead.
		if ((null == data) || !(data instanceof String)
				|| (null == queryExpressions) || queryExpressions.isEmpty()) 
		{
			return null;
		}
		
		if (((String)data).isEmpty()) { return Collections.emptyMap(); }
		
		DocumentContext docCtx;
		// Parsed once and read per expression. Invalid JSON aborts the whole call, while a bad
		// path only skips its own symbol.
		try {
			docCtx = JsonPath.parse((String) data);
		}
		catch (InvalidJsonException e) {
			throw new IncompleteStructureException(e);
		}
		
		Map<String, Object> results = new HashMap<String, Object>();
		for (Map.Entry<String, String> qe : queryExpressions.entrySet()) {

			try {
				// The result may be a Map, a JSONArray or a scalar, and each shape is stored
				// differently below.
				Object result = docCtx.read(qe.getValue());
				
				// Wrap maps and arrays with zero/one/many handling
				if (result instanceof Map) {

					// JSON maps are serialized into JSON to ensure proper format (escaping, etc.)
	        		result = docCtx.configuration().jsonProvider().toJson(result);
	        		
					results.put(qe.getKey(), result);				
				} else if (result instanceof JSONArray) {
					
					JsonStreamParserStrategy streamParserStrategy = new JsonStreamParserStrategy(null,null,null);
					
					int size = ((JSONArray)result).size();

					// Zero/one/many: several elements give a list of strings, and one element
					// gives a single string, not a one-element list. An empty array either stores
					// the whole data with its quotes stripped or leaves the symbol out of the map.
					// A null scalar, by contrast, is stored as null.
					if (size > 1) {
						List<String> nodes = new ArrayList<>(size);
						
						for(int i=0;i<size;i++) 					
						{
							String node = streamParserStrategy.getNextObject(result.toString());
							nodes.add(node.toString());
						}
						
						results.put(qe.getKey(), nodes);
					} else if (1 == size) {
						String node = streamParserStrategy.getNextObject(result.toString());
						results.put(qe.getKey(), node);
					} else if (0 == size && !isJson(data.toString())) {
						// It may have been a json string that didn't get through a map
						// like {'field':'value'}.field that strips the quotes.
						// remove the enclosing quotes
						results.put(qe.getKey(), stripJsonString(data.toString()));
					} else {
						// An empty array with unrecognizable content gives the same result
						// as a null result.
					}

					
				} else {
					// other than map/array, allow pass through potential
					// parsed objects as string
					results.put(qe.getKey(), (null != result) ? result.toString() : null);
				}
			}
			catch(InvalidPathException e) {
				// The symbol is left out of the map and the remaining expressions still run.
				logWarn("Path '" + qe.getValue() + "' was not resolved for symbol '" + qe.getKey() + "' - " + e.getMessage());
			}
			catch(IOException e) {
				logWarn("Unexpected end of structure in node at '" + qe.getValue() + "' for symbol '" + qe.getKey() + "' - " + e.getMessage());
			}
		}

		return results;
	}
	
	/**
	 * Retrieve a single element for the given query expression
	 * @param data Document data to perform the search in
	 * @param queryExpression JSONPath to evaluate
	 * @return matching element
	 * @throws TransformerException
	 */
	Object getElement(Object data, String queryExpression) throws TransformerException {
		if ((null == data) || !(data instanceof String) || (null == queryExpression) || queryExpression.isEmpty()) {
			return null;
		}
		
		try {
			DocumentContext docCtx = JsonPath.parse((String) data);
			Object result = docCtx.read(queryExpression);
			// Maps and arrays are returned through toString here, without the zero/one/many
			// handling of getElements.
			result = (null != result) ? result.toString() : null;
			
			return result;
		}
		catch (InvalidJsonException e) {
			// Invalid JSON throws, but an unresolved path only logs and returns null.
			throw new IncompleteStructureException(e);
		}
		catch(InvalidPathException e) {
			logWarn("Path '" + queryExpression + "' was not resolved  - " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Determines if a json string is a real json node or just a string (odd it is, but
	 * it happens because the document context is building on a string instead of a document)
	 * @param json json string to parse
	 * @return true if json string is parsed as an object, object array, or array
	 */
	private boolean isJson(String json) {
		// Quoted strings and primitives are ruled out before parsing, since Jackson would accept
		// them as single values. "12" and "\"a\"" give false; "{}" gives true.
		try {
			// String literals and primitives are not treated as json nodes
			if (isJsonString(json) || isJsonPrimitive(json)) {
				return false;
			} else {
				ObjectMapper mapper = new ObjectMapper();
				mapper.readTree(json);
				return true;
			}
		}
		catch(IOException e) {
			// Unparsable text counts as not JSON, which leads getElements to strip its quotes.
			return false;
		}
	}

	/**
	 * Parses the json string for a single string JSON element (which is an odd case
	 * but may be possible where the root of the context is any other json entity)
	 * @param json json string to parse
	 * @return true if json string is a quoted string literal
	 */
	private boolean isJsonString(String json) {
		Matcher m = fJsonStringPattern.matcher(json);
		return m.matches();
	}

	/**
	 * Parses the json string for a single primitive JSON element (number, boolean or null)
	 * @param json json string to parse
	 * @return true if json string is a primitive
	 */
	private boolean isJsonPrimitive(String json) {
		Matcher m = fJsonPrimitivePattern.matcher(json);
		return m.matches();
	}

	/**
	 * Strip quotes for raw json strings (like "stuff") to stuff
	 * @param json
	 * @return unquoted string
	 */
	private String stripJsonString(String json) {
		// "\"abc\"" becomes abc. Escapes inside are kept, and since . stops at line breaks, a
		// multi-line string comes back unchanged.
		Matcher m = fJsonRawStringPattern.matcher(json);
		if (m.matches()) {
			return m.group(1);
		} else {
			return json;
		}
	}
	
	/**
	 * Log message as a warning
	 * @param message may be string or any object that supports to string;
	 */
	private void logWarn(Object message) {
		Log.warn("JsonQueryStrategy: "+message);
	}
}
