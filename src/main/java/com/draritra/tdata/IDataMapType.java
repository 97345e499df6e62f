/*
 * Schema type for maps: by default mustBeDataMap is true and the boolean, number and collection
 * checks are false. getFields pairs each field name with its type.
 */
package com.draritra.tdata;

import java.util.Map;

public interface IDataMapType extends IDataType {

	@Override
	public default boolean mustBeBoolean() {
		return false;
	}

	@Override
	public default boolean mustBeNumber() {
		return false;
	}

	@Override
	public default boolean mustBeDataMap() {
		return true;
	}

	@Override
	public default boolean mustBeCollection() {
		return false;
	}

	public Iterable<Map.Entry<String,IDataType>> getFields();
	
}
