package com.draritra.commons.networks;

import java.util.NoSuchElementException;

/**
 * Iterates over sub-collections rather than single addresses. next throws NoSuchElementException
 * once hasNext is false.
 */
public interface IPCollectionIterator 
{

	/**
	 * Returns true if the iteration has more elements.
	 * @return boolean
	 */
	boolean hasNext();

	/**
	 * Returns the next element in the iteration, in this case
	 * another collection of IP addresses.
	 * 
	 * @return IPCollection The next element in the iteration.
	 * 
	 * @exception NoSuchElementException - iteration has no more elements.
	 */
	IPCollection next() throws NoSuchElementException;
}
