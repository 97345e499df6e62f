/*
 * A container of named fields. By default it answers true to isDataMap and false to isNull,
 * isBoolean and isNumber. Conversions to boolean, number, stream or list throw DataTypeException,
 * so values are reached through getValue(String) and getFields.
 */
package com.draritra.tdata;

import java.util.Map;

public interface IDataMap extends IDataContainer {

	@Override
	public IDataMapType getType();
	
	
	public IDataValue getValue(String name);
	
	
	public Iterable<Map.Entry<String,IDataValue>> getFields();
	

	@Override
	public default boolean isNull() {
		return false;
	}
	@Override
	public default boolean isBoolean() {
		return false;
	}
	@Override
	public default boolean asBoolean() throws DataTypeException {
		throw new DataTypeException(this,Boolean.class);
	}
	@Override
	public default boolean isNumber() {
		return false;
	}
	@Override
	public default Number asNumber() throws DataTypeException {
		throw new DataTypeException(this,Number.class);
	}
	@Override
	public default boolean isDataMap() {
		return true;
	}
	@Override
	public default IDataStream asDataStream() throws DataTypeException {
		throw new DataTypeException(this,IDataStream.class);
	}
	@Override
	public default IDataList asDataList() throws DataTypeException {
		throw new DataTypeException(this,IDataList.class);
	}
	
}
