package com.draritra.tdata;

/**
 * A stream cannot have static field names, for example XML.
 */
public interface IDataStream extends IDataContainer, Iterable<IDataValue> {
	
	@Override
	public IDataCollectionType getType();

	@Override
	public default boolean isNull() {
		return false;
	}
	@Override
	public default boolean isBoolean() {
		return false;
	}
	@Override
	public default boolean isNumber() {
		return false;
	}

}
