/*
 * Masks for reading byte and int values as unsigned.
 */
package com.draritra.commons.networks;

public interface IBitTwiddling {

    int BYTE_MASK = 0xff;
    int MAX_BYTE_VALUE = 0xff;

    long INT_MASK = 0xffffffffl;

}
