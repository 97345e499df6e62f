package com.draritra.commons.networks;

import java.util.NoSuchElementException;

/**
 * Declares the methods for an iterator through MIDServerRanges.
 */

public interface IMIDServerRangeIterator {

    public boolean hasNext();

    public MIDServerRanges next() throws NoSuchElementException;

}
