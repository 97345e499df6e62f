package com.glide.util;

/**
 * A table record with a query cursor: query, read and write fields, insert, update and delete.
 */
public interface IGlideRecord {

	boolean isValid();

	boolean isValidRecord();

	String getLastErrorMessage();

	String getTableName();

	IQueryCondition addQuery(String fieldName, Object value);

	IQueryCondition addQuery(String fieldName, String operator, Object value);

	void addQueryString(String encoded);

	void addEncodedQuery(String encoded);

	void orderBy(String name);

	void orderByDesc(String name);

	void setLimit(int limit);

	boolean next();

	boolean query();

	int getRowCount();

	String getValue(String name);

	String getDisplayValue(String name);

	/**
	 * The display value of the record itself: by default its sys_id.
	 */
	default String getDisplayValue() {
		return getValue("sys_id");
	}

	int getIntValue(String name);

	boolean getBooleanValue(String name);

	String insert();

	boolean update();

	void setRowNumber(int row);

	int getRowNumber();

	void initialize();

	void setWorkflow(boolean workflow);

	boolean setValue(String name, Object value);

	boolean hasNext();

	boolean get(String sysId);

	void setSystem(boolean isSystem);

	void setNewGuid(String newguid);

	boolean delete();
}
