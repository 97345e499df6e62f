package com.draritra.commons.networks;

import java.util.NoSuchElementException;

/**
 * Declares the methods for an iterator through DiscoveryRanges.
 */

public interface IDiscoveryRangeIterator {

    public boolean hasNext();

    public DiscoveryRanges next() throws NoSuchElementException;

}
