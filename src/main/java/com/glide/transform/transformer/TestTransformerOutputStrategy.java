/*
 * Collects transformer output into an insertion-ordered map of strings, keyed by the path indexes
 * joined with commas and a dash, followed by the target path. newRecord() must run before any add,
 * because it is what creates the map. The map-argument overload does nothing. getObject returns
 * that same map.
 */
package com.glide.transform.transformer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TestTransformerOutputStrategy implements ITransformerOutputStrategy {

	private Map<String, String> fMap;

	@Override
	public void newRecord() {
		this.fMap = new LinkedHashMap<>();
	}

	@Override
	public void newRecord(Map<String, Object> recordProperties) {

	}

	@Override
	public void add(Object object, List<Integer> pathIndexes, String targetPath) {
		// Index: e.g. "0,1-" for path indexes 0 and 1.
		// If path indexes is empty, index becomes the empty string.
		String index = pathIndexes.stream().map(Object::toString).collect(Collectors.joining(","));
		index = index.isEmpty() ? index : index + "-";
		// The value must be a String; any other type fails the cast.
		fMap.put(index + targetPath, (String) object);
	}

	@Override
	public void add(List<Object> objects, List<Integer> pathIndexes, String targetPath) {
		// A list value is stored as one string, for example "a, b" for the two objects a and b.
		String objectsJoined = objects.stream().map(Object::toString).collect(Collectors.joining(", "));

		String index = pathIndexes.stream().map(Object::toString).collect(Collectors.joining(","));
		index = index.isEmpty() ? index : index + "-";

		fMap.put(index + targetPath, objectsJoined);
	}

	@Override
	public Object getObject() {
		return fMap;
	}
}
