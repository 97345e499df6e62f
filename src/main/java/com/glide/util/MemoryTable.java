package com.glide.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named in-memory table of string values: columns by name, rows added one at a time, values set
 * in the current (last added) row.
 */
public class MemoryTable {

	private String fTableName;
	private final List<String> fColumns = new ArrayList<String>();
	private final List<Map<String, String>> fRows = new ArrayList<Map<String, String>>();

	public MemoryTable(MemoryTable other) {
		fTableName = other.fTableName;
		fColumns.addAll(other.fColumns);
		for (Map<String, String> row : other.fRows)
			fRows.add(new HashMap<String, String>(row));
	}

	public MemoryTable(String tableName) {
		fTableName = tableName;
	}

	public MemoryTable(String tableName, String commaSeparatedColumnNames) {
		this(tableName);
		if (StringUtil.notNil(commaSeparatedColumnNames))
			for (String c : commaSeparatedColumnNames.split(","))
				addColumnName(c.trim());
	}

	public boolean hasColumn(String name) {
		return fColumns.contains(name);
	}

	public void addColumnName(String name) {
		if (!hasColumn(name))
			fColumns.add(name);
	}

	/**
	 * Appends an empty row; it becomes the current row.
	 */
	public void addRow() {
		fRows.add(new HashMap<String, String>());
	}

	public int getRowCount() {
		return fRows.size();
	}

	/**
	 * Gets the value of column in the given row (from 0), or null when it has none.
	 */
	public String getValue(int row, String column) {
		return fRows.get(row).get(column);
	}

	/**
	 * Sets the value of column in the current row.
	 */
	public void setValue(String column, String value) {
		fRows.get(fRows.size() - 1).put(column, value);
	}
}
