/*
 * Answers access questions for the inbound direction by reading only the inbound allow and deny
 * lists of the IIPAccessList passed to each call. It holds no state, so one instance can serve any
 * number of lists. The error text it builds is the bare address with no port.
 */
package com.draritra.commons.networks;

/**
 * <p>
 * An {@link IAccessCheckerDelegate} for inbound access control lists.
 * </p>
 * 
 */
public class AccessCheckerInboundDelegate implements IAccessCheckerDelegate {
	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getErrorMessage(java.lang.String)
	 */
	@Override
    public String getErrorMessage(final String ip) {
		// The message is the address string unchanged; no port is appended.
		return ip;
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getAccessType()
	 */
	@Override
    public AccessType getAccessType() {
		return AccessType.INBOUND;
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getAllow(com.draritra.commons.networks.IIPAccessList)
	 */
	@Override
    public IPMetaList getAllow(final IIPAccessList ipAccessList) {
		return ipAccessList.getAllowInbound();
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#isAllowed(com.draritra.commons.networks.IIPAccessList,
	 *      java.lang.String)
	 */
	@Override
    public AccessListMatch isAllowed(final IIPAccessList ipAccessList, final String ip) {
		// The string is first turned into an IPList, and the answer is three-way, so UNSPECIFIED
		// can come back when a match cannot be decided.
		return ipAccessList.isAllowedInbound(IPList.getIPListInstance(ip));
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#isAllowed(com.draritra.commons.networks.IIPAccessList,
	 *      com.draritra.commons.networks.IPAddressV4)
	 */
	@Override
    public boolean isAllowed(final IIPAccessList ipAccessList, final IPAddressV4 ip) {
		// A null address counts as not allowed without the list being read.
		if (ip == null) {
			return false;
		} else {
			return ipAccessList.getAllowInbound().contains(ip);
		}
	}

	@Override
	public boolean isDenied(IIPAccessList ipAccessList, IPAddressV4 ip) {
		// Unlike isAllowed, the address goes to the deny list as given.
		return ipAccessList.getDenyInbound().contains(ip);
	}
}
