package com.glide.communications;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the parsers that turn a stream into rows of (column, value) tuples. loadHeaders reads a
 * sample of rows ahead to learn the column names; those rows are then handed out first.
 */
public abstract class AbstractStreamParser {

	protected Iterator<List<Tuple>> fBufferIterator;
	protected int fParsedRecordCount;
	private List<String> fHeaders = new ArrayList<>();

	public abstract List<Tuple> getNext() throws Exception;

	public abstract boolean hasNext();

	/**
	 * Reads up to sample rows ahead and collects their column names in the order first seen.
	 */
	protected void loadHeaders(int sample) throws Exception {
		List<List<Tuple>> rows = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		while (rows.size() < sample && hasNext()) {
			List<Tuple> row = getNext();
			rows.add(row);
			for (Tuple t : row)
				names.add(t.getName());
		}

		fHeaders = new ArrayList<>(names);
		fBufferIterator = rows.iterator();
	}

	/**
	 * The column names found in the sample rows.
	 */
	public List<String> getHeaders() {
		return fHeaders;
	}

	public static class Tuple {

		private final String fName;
		private final String fValue;

		public Tuple(String name, String value) {
			fName = name;
			fValue = value;
		}

		public String getName() {
			return fName;
		}

		public String getValue() {
			return fValue;
		}

		@Override
		public String toString() {
			return fName + "=" + fValue;
		}
	}
}
