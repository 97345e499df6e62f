package com.draritra.tdata;

import com.draritra.tdata.impl.ValueFacets;

import java.util.stream.Stream;

public interface IDataValue {

	/**
	 * @return the value that contains this value. For example, may be the list
	 *         that contains it; maybe the map that stores this value; maybe the
	 *         XML element that contains this object.
	 */
	public IDataContainer getParent();
	

	/**
	 * Gets the data type, as per the schema of this object.
	 * @return the data type, never null
	 */
	public IDataType getType();

	/**
	 * The facet lookups below delegate to this object.
	 */
	public ValueFacets getFacets();
	public default Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass) {
		return getFacets().getFacets(facetClass);
	}
	public default Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass, ImplicitFacets implicitFacets) {
		return getFacets().getFacets(facetClass, implicitFacets);
	}

	public void addFacets(IDataFacet... facets);
	
	/**
	 * @return true if this is a null value
	 */
	public boolean isNull();

	/**
	 * @return true if this is a boolean value, or is comparable to a boolean  
	 */
	public default boolean isBoolean() {
		// A null value is never boolean, whatever its type says.
		if (isNull()) return false;
		if (getType().mustBeBoolean()) return true;
		// Values whose type is not boolean are judged by their text. The default asString throws,
		// so this throws too unless asString is overridden.
		String asString = asString();
		// The match is case sensitive: "true" qualifies, but "TRUE" does not.
		return Boolean.TRUE.toString().equals(asString) || Boolean.FALSE.toString().equals(asString);
	}

	/**
	 * @return the boolean value, as a boolean.
	 * @throws DataTypeException if the value cannot be expressed as a string
	 */
	public default boolean asBoolean() throws DataTypeException {
		// Boolean.valueOf ignores case and returns false for any text other than "true", including
		// "yes".
		return Boolean.valueOf(asString());
	}


	/**
	 * @return true if this is a number, or comparable to a number
	 */
	public default boolean isNumber() {
		// A null value is never a number.
		if (isNull()) return false;
		if (getType().mustBeNumber()) return true;
		try {
			// Plain decimal text qualifies: "42", "4.2", "1e3" and "3000000000" pass, while "NaN" and "1d" fail.
			new java.math.BigDecimal(asString());
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return the value as a number
	 * @throws DataTypeException when value is not a number
	 */
	public default Number asNumber() throws DataTypeException {
		// Always produces a Double, so "42" becomes 42.0. Text that cannot be parsed throws
		// DataTypeException.
		try {
			return Double.valueOf(asString());
		}
		catch (NumberFormatException e) {
			throw new DataTypeException(this,Number.class);
		}
	}

	/**
	 * @return the value as a string
	 * @throws DataTypeException when value is not a string
	 */
	public default String asString() throws DataTypeException {
		throw new DataTypeException(this,String.class);
	}


	/**
	 * @return the value as any object of the subtype specified.
	 * @throws ClassCastException when value cannot be succesfully converted to a native Java object, such as a String.
	 */
	public default <T> T asNativeObject(Class<T> type) throws ClassCastException,DataTypeException {
		throw new DataTypeException(this,type);
	}

	public default boolean isDataMap() {
		// True when either the class or the declared type says map. asDataMap checks only the
		// class, so this can return true while asDataMap throws.
		return this instanceof IDataMap || getType().mustBeDataMap();
	}
	public default IDataMap asDataMap() throws DataTypeException {
		if (this instanceof IDataMap)
			return (IDataMap)this;
		throw new DataTypeException(this,IDataMap.class);
	}

	public default boolean isDataStream() {
		// The same applies here: isDataStream can be true from the type while asDataStream throws.
		return this instanceof IDataStream || getType().mustBeCollection();
	}
	public default IDataStream asDataStream() throws DataTypeException {
		if (this instanceof IDataStream)
			return (IDataStream)this;
		throw new DataTypeException(this,IDataStream.class);
	}

	public default boolean isDataList() {
		// A collection type makes this true even for values that are only streams.
		return this instanceof IDataList || getType().mustBeCollection();
	}
	public default IDataList asDataList() throws DataTypeException {
		if (this instanceof IDataList)
			return (IDataList)this;
		else if (this instanceof IDataStream)
			return  ((IDataStream)this).asDataList();
		throw new DataTypeException(this,IDataList.class);
	}

}
