package com.glide.transform.transformer;

import com.glide.path.InvalidPathException;
import com.glide.transform.ConverterResult;
import com.glide.transform.transformer.exceptions.MismatchedCardinalityException;
import com.draritra.cobject.ComplexObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps transformed rows onto the output structure of an optional output strategy.
 */
public class OutputMapper {

	private final ITransformerOutputStrategy fOutputStrategy;
	private final String COLLECTION = "[*]";
	
	public OutputMapper(ITransformerOutputStrategy outputStrategy) {
		fOutputStrategy = outputStrategy;
	}
	
	/**
	 * Maps the row of a transformer result to the output structure of the output strategy.
	 * 
	 * @param input A Transformer Result object whose row holds the transformed values of a record.
	 * 
	 * @return The given transformation result; if there is an output strategy its object is set to the
	 *         mapped output (e.g. a ComplexObject)
	 * @throws MismatchedCardinalityException
	 */
	TransformerResult map(TransformerResult input) throws MismatchedCardinalityException {
		// A stack of collection indexes with the innermost index on top.
		Deque<Integer> pathIndexes = new ArrayDeque<>();
		if (null != fOutputStrategy) {
			fOutputStrategy.newRecord();
		}
		Object object = map(input.getRow(), pathIndexes);
		if (null != fOutputStrategy) {
			// Without an output strategy the input's object is left unchanged.
			input.setObject(object);
		}
		return input;
	}
	
	/**
	 * Maps a record given as a source path frame, maintained by the JSON parser, to the output structure.
	 * 
	 * @param input A Transformer Result object which receives the mapped output.
	 * @param sourceFrame Source path frame maintained by JSON parser
	 * @return The given transformation result with its object set, or null if the output strategy
	 *         is not a Complex Object strategy
	 */
	TransformerResult map(TransformerResult input, Map<String, Object> sourceFrame) {
		if (fOutputStrategy instanceof ComplexObjectOutputStrategy) {
			fOutputStrategy.newRecord(sourceFrame);
			input.setObject(fOutputStrategy.getObject());
			return input;
		}
		return null;
	}
	
	Object map(Map<String, ConverterResult> row) {
		if (null != fOutputStrategy) {
			if (fOutputStrategy instanceof ComplexObjectOutputStrategy) {
				// Copies only the top-level row values by key. Nested maps and lists are not
				// expanded.
				ComplexObject complexObject = new ComplexObject(((ComplexObjectOutputStrategy)fOutputStrategy).getSchemaType());
				for (Map.Entry<String, ConverterResult> e : row.entrySet()) {
					complexObject.setRawValue(e.getKey(), e.getValue().getValue());
				}
				return complexObject;
			}
		}
		return null;
	}
	
	
	/**
	 * Maps nested (map and list) values of a row to the output strategy, tracking the collection
	 * indexes of the current position.  Empty maps and lists are removed from the row.
	 * 
	 * @return The row itself without an output strategy, otherwise the strategy's output object
	 * @throws MismatchedCardinalityException
	 */
	private Object map(Map<String, ConverterResult> row, Deque<Integer> pathIndexes) throws MismatchedCardinalityException {
		// Position of the current element within the list being walked. It is reset after each
		// list.
		int index = 0;
		Iterator<Map.Entry<String, ConverterResult>> rowIter = row.entrySet().iterator();
	
		while (rowIter.hasNext()) {
			Map.Entry<String, ConverterResult> e = rowIter.next();
			Object value = e.getValue().getValue();
			/**
			 * MAP to complex value list
			 */
			if (value instanceof Map) {							// CASE: MAP
				Map map = (Map) value;
				if (map.isEmpty()) {
					rowIter.remove();
					continue;
				}
		        String firstKey = map.keySet().iterator().next().toString();
		        Object firstValue = ((ConverterResult) map.values().iterator().next()).getValue();
				// A single-entry map whose key nests exactly one level shallower than the current
				// depth collapses to its scalar value.
				if (map.size() == 1 && mustCollapseToLeafLevelCollection(firstKey, pathIndexes.size()) && !(firstValue instanceof Map) && !(firstValue instanceof List)) {
					e.getValue().setValue(firstValue);
					if (null != fOutputStrategy) {
						fOutputStrategy.add(firstValue, outermostFirst(pathIndexes), firstKey);
					}
				} else {
					try {
						map(map, pathIndexes);
					} catch (MismatchedCardinalityException ex) {
						// Prefixes the rule path so the exception carries the full source path.
						throw new MismatchedCardinalityException(e.getValue().getTransformerRule().getPath() + ex.getSourcePath(), ex);
					}
				}
			/**
			 * LIST
			 */
			} else if (value instanceof List) {					// CASE: LIST
				List<Object> scalarList = new ArrayList<>();
				/**
				 * List of Maps
				 */
				if (!((List)value).isEmpty() && ((List)value).get(0) instanceof Map) {	// CASE: LIST[0] IS MAP
					List<Map> list = (List<Map>)value;
					Iterator<Map> listIter = list.iterator();
					while (listIter.hasNext()) {
						Map map = listIter.next();
						if (map.isEmpty()) {
							listIter.remove();
							continue;
						}
						// Pushed before recursing so nested values see this element's index, then
						// popped afterwards.
						pathIndexes.push(index);
						if (map.size() == 1 && mustCollapseToLeafLevelCollection(map.keySet().iterator().next().toString(), pathIndexes.size())) {
							scalarList.add(((ConverterResult) map.values().iterator().next()).getValue());
						} else {
							try {
								map(map, pathIndexes);
							} catch (MismatchedCardinalityException ex) {
								throw new MismatchedCardinalityException(e.getValue().getTransformerRule().getPath() + ex.getSourcePath(), ex);
							}
						}
						if (!pathIndexes.isEmpty()) {
							pathIndexes.pop();
						}
						if (!map.isEmpty()) { // may have been dropped
							index++;
						}
					}
				}
				// Covers lists that became empty after their empty maps were removed.
				if (((List) value).isEmpty()) {
					rowIter.remove();
				}
				index = 0;
				if (!scalarList.isEmpty()) {
					// Collapsed scalars replace the list of maps in the row.
					e.getValue().setValue(scalarList);
					if (null != fOutputStrategy) {
						fOutputStrategy.add(scalarList, outermostFirst(pathIndexes), e.getKey());
					}
				}
			}
			/**
			 * Set the value, directly, if scalar.
			 */
			else {
				if (null != fOutputStrategy) {
					try {
						fOutputStrategy.add(value, outermostFirst(pathIndexes), e.getKey());
					} catch (InvalidPathException ex) {
						// A path rejected by the strategy is reported as a cardinality mismatch
						// for this rule and key.
						throw new MismatchedCardinalityException(e.getValue().getTransformerRule().getPath(), e.getKey(), ex);
					}
				}
			}
		}
		if (null == fOutputStrategy) {
			return row;
		}
		return fOutputStrategy.getObject();
	}

	/**
	 * The index stack holds the innermost index first; this gives its indexes outermost first.
	 */
	private static List outermostFirst(Deque<Integer> pathIndexes) {
		List list = Arrays.asList(pathIndexes.toArray());
		Collections.reverse(list);
		return list;
	}	
	
	/**
	 * Counts "[*]" markers in the key. Example: "a[*].b[*]" has 2 and collapses at depth 3. A key
	 * without markers collapses at depth 1 or 0.
	 */
	private boolean mustCollapseToLeafLevelCollection(String path, int structuralDepth) {
		int start = 0;
		int count = 0;
		while ((start = path.indexOf(COLLECTION, start)) != -1) {
		      count++;
		      start += COLLECTION.length();
		}
		return count == structuralDepth - 1 || (count == 0 && structuralDepth == 0);
	}
}
