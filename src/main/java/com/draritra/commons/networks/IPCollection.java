package com.draritra.commons.networks;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides a set of utility methods related to a Java Collection of IP addresses.
 */

public  interface IPCollection  {
	
	/**
	 * Returns an IPIterator of IPAddressV4 objects.
	 */
	IPIterator iterator();
	
	/**
	 * Returns an Iterator of Strings that are either IP addresses (valid IPV4) or hostnames.
	 */
	Iterator ipOrHostnameIterator();
	
	/**
	 * Returns the set of attributes that apply to the IP Address as members of this collection.
	 * @param pIp  IP address to look for
	 * @return String of attribute or null if address is not in the collection.
	 */
	String getAttributes(IPAddressV4 pIp);
	
	/**
	 * Returns the size of this IP Address Collection.
	 */
	int size();

	

	/**
	 * Returns true if the provided IP is contained in this set of IP addresses.
	 * @param pIP
	 */
	boolean contains(IPAddressV4 pIP);

	
	/**
	 * Splits this IPCollection into two smaller IPCollections.
	 * 
	 * @param splitPoint
	 *            the intended size of the 0th element of the resulting
	 *            ArrayList
	 * @return an ArrayList containing the two IPCollections
	 */
	ArrayList splitAt(int splitPoint);

	/**
	 * Redeclared so implementations give value equality. Object supplies defaults, so the compiler
	 * does not enforce this.
	 */
	int hashCode();

	/**
	 * Must agree with hashCode, since collections are compared as values.
	 */
	boolean equals(Object obj);

	/**
	 * Returns true if every element of pThat is contained in this collection.
	 * 
	 * @param pThat
	 */
	boolean containsAll(IPCollection pThat);

	/**
	 * Test if the collection is empty
	 */
	boolean isEmpty();


}
