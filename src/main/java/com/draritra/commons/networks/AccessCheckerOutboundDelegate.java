/*
 * Answers access questions for the outbound direction using the outbound allow and deny lists of
 * the IIPAccessList passed to each call. Every check except getAllow pairs the address with the
 * destination port fixed when the delegate is built. Checking another port therefore needs another
 * instance.
 */
package com.draritra.commons.networks;

/**
 * <p>
 * An {@link IAccessCheckerDelegate} for outbound access control lists.
 * </p>
 * 
 */
public class AccessCheckerOutboundDelegate implements IAccessCheckerDelegate {
	/**
	 * Set once in the constructor and used by every port-qualified check and by the error text.
	 */
	private final int fPort;

	/**
	 * Constructor
	 * 
	 * @param port
	 *            The destination port to check access for.
	 */
	public AccessCheckerOutboundDelegate(final int port) {
		fPort = port;
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getErrorMessage(java.lang.String)
	 */
	@Override
    public String getErrorMessage(final String ip) {
		return ip + ":" + fPort;
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getAccessType()
	 */
	@Override
    public AccessType getAccessType() {
		return AccessType.OUTBOUND;
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#getAllow(com.draritra.commons.networks.IIPAccessList)
	 */
	@Override
    public IPMetaList getAllow(final IIPAccessList ipAccessList) {
		return ipAccessList.getAllowOutbound();
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#isAllowed(com.draritra.commons.networks.IIPAccessList,
	 *      java.lang.String)
	 */
	@Override
    public AccessListMatch isAllowed(final IIPAccessList ipAccessList, final String ip) {
		// The parsed IPList and the stored port are tested together, giving a three-way match
		// result.
		return ipAccessList.isAllowedOutbound(IPList.getIPListInstance(ip), fPort);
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
			// Allowed only if the outbound allow list contains this address paired with the stored
			// port.
			return ipAccessList.getAllowOutbound().contains(ip, fPort);
		}
	}

	/**
	 * @see com.draritra.commons.networks.IAccessCheckerDelegate#isDenied(com.draritra.commons.networks.IIPAccessList,
	 *      com.draritra.commons.networks.IPAddressV4)
	 */
	@Override
	public boolean isDenied(IIPAccessList ipAccessList, IPAddressV4 ip) {
		// Denied when the outbound deny list holds this address for the stored port.
		return ipAccessList.getDenyOutbound().contains(ip, fPort);
	}
}
