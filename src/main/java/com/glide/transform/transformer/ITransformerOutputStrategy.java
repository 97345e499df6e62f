package com.glide.transform.transformer;

import java.util.List;
import java.util.Map;

/**
 * Collects output row by row: add places values under a field name at an index list such as
 * [0,0,0] in the current row, and getObject returns the result.
 */
public interface ITransformerOutputStrategy {

	/**
	 * Adds structure to the current row, by appending a level.
	 */
	void newRecord();

	/**
	 * Appends values to the current row and adds the specified structure
	 * 
	 * @param values value to append
	 */
	void newRecord(Map<String, Object> values);

	/**
	 * Adds an object to the current row with the specified indices and name.
	 * 
	 * @param value object to append
	 * @param indices specified indices ex: [0,0,0]
	 * @param name of field
	 */
	void add(Object value, List<Integer> indices, String name);

	/**
	 * Adds a list of objects to the current row with the specified indices and name.
	 * 
	 * @param values objects to append
	 * @param indices specified indices ex: [0,0,0]
	 * @param name of field
	 */
	void add(List<Object> values, List<Integer> indices, String name);

	/**
	 * Returns output populated with the respective data and structure, in a format determined by the implementing class.
	 * 
	 * @return final output
	 */
	public abstract Object getObject();
}
