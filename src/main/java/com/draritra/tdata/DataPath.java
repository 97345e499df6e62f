/*
 * Parses slash-separated path text into a chain of DataPath nodes, each a field name or a
 * bracketed index such as [2]. Every node shares one list of the whole chain and knows its own
 * position in it. That makes getNext a list lookup that returns null after the last node.
 * fromJSONPath always throws UnsupportedOperationException.
 */
package com.draritra.tdata;

import java.util.ArrayList;
import java.util.List;

public final class DataPath {
	
	enum Type { INDEX, FIELD }
	
	public static DataPath fromJSONPath(String jsonPath) {
		throw new UnsupportedOperationException();
	}
	
	public static DataPath fromXPath(String xpath) {
		List<DataPath> paths = new ArrayList<>();
		int i=0;
		for (String element : xpath.split("/")) {
			// Only a whole element like [12] counts as an index. Empty segments from leading or
			// doubled slashes are skipped, so "/a//[3]" yields a, then [3].
			if (element.matches("\\[\\d+\\]"))
				paths.add(new DataPath(paths,i++,Integer.valueOf(element.substring(1,element.length()-1)),null));
			else if (!element.isEmpty())
				paths.add(new DataPath(paths,i++,-1,element));
		}
		// Throws IndexOutOfBoundsException when no element is left, as for "" or "/".
		return paths.get(0);
	}
	
	private final List<DataPath> fFullPath;
	private final int fSequenceInPath;
	private final int fIndex;
	private final String fFieldName;
	
	private DataPath(List<DataPath> fullPath, int sequence, int index, String fieldName) {
		fFullPath = fullPath;
		fSequenceInPath = sequence;
		fIndex = index;
		fFieldName = fieldName;
	}

	public Type getFirstElementType() {
		return fFieldName == null ? Type.INDEX : Type.FIELD;
	}
	public int getIndex() {
		assert fFieldName == null : "not an index";
		return fIndex;
	}
	public String getField() {
		assert fFieldName != null : "not a field name";
		return fFieldName;
	}
	public DataPath getNext() {
		if (fSequenceInPath+1 >= fFullPath.size())
			return null;
		return fFullPath.get(fSequenceInPath+1);
	}
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		DataPath path = this;
		while (path != null) {
			if (s.length() > 0)
				s.append('.');
			s.append(path.getFirstElementString());
			path = path.getNext();
		}
		return s.toString();
	}
	private String getFirstElementString() {
		if (fFieldName != null)
			return fFieldName.replace(".", "\\.");
		return String.format("[%d]", fIndex);
	}
}
