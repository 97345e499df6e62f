package com.draritra.tdata;

/**
 * Provides an annotation on extra data about a value. 
 *
 */
public interface IDataFacet {

	/**
	 * The facet's value in serialized text form.
	 */
	public String getSerializedValue();
	
}
