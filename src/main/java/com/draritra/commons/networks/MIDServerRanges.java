/*
 * Wraps another IPCollection and forwards containment, size, splitting, iteration and attribute
 * lookups to it unchanged, exposing the wrapped collection through getRanges.
 */
package com.draritra.commons.networks;

import java.util.ArrayList;
import java.util.Iterator;

public class MIDServerRanges extends AIPCollection implements IPCollection {

    protected IPCollection fRanges;
    
    /**
     * Leaves fRanges null, so a subclass using this constructor must assign it before any
     * forwarding method runs.
     */
    protected MIDServerRanges() {}
    
    public MIDServerRanges(IPCollection ipc) {
        fRanges = ipc;
    }
    
    public IPCollection getRanges() {
        return fRanges;
    }

    public boolean contains(IPAddressV4 pIp) {
        return fRanges.contains(pIp);
    }


    public int size() {
        return fRanges.size();
    }


    public ArrayList splitAt(int splitPoint) {
        return fRanges.splitAt(splitPoint);
    }


    public IPIterator iterator() {
        return fRanges.iterator();
    }

    public Iterator ipOrHostnameIterator() {
        return fRanges.ipOrHostnameIterator();
    }

    public String getAttributes(IPAddressV4 ip) {
        return fRanges.getAttributes(ip);
    }
}
