/*
 * Keeps IP collections, each paired with an optional port set, and reports whether an address and
 * port fall in any of them; a collection with no port set matches every port.
 */
package com.draritra.commons.networks;

import java.util.ArrayList;

public class IPOutboundMetaList extends IPMetaList {

	public boolean contains(IPAddressV4 ip, int port) {
		for (IPCollectionAggregate agg: getIPCollectionList()) {
			if (agg.getIpCollection().contains(ip)) {
				if (agg.getPortRangeSet() != null) {
					if (agg.getPortRangeSet().contains(port)) {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	public void add(IPRangeV4 range, PortRangeSet portRangeSet) {
		ArrayList<IPCollectionAggregate> ipCollectionList = getIPCollectionList();
		ipCollectionList.add(new IPCollectionAggregate(range, portRangeSet));
	}

}
