package com.draritra.commons.networks;

/**
 * Routines necessary to be implemented by an IP check implementation to allow
 * uniform checking behavior across different use cases.
 */
public interface IAccessCheckerDelegate {

    /**
     * @return String error message for failed authentication on this IP.
     */
    String getErrorMessage(String addrToCheck);
    /**
     * @return Return the AccessCheck type that this access check represents.
     */
    AccessType getAccessType();
    /**
     * @return Return a set of IPs that are automatically allowed.
     */
    IPMetaList getAllow(IIPAccessList ipAccessList);
    /**
     * @return given an ipAccessList and an address string as params,
     * call isAllowed on the address and return whether it matches.
     */
    AccessListMatch isAllowed(IIPAccessList ipAccessList, String addr);
    /**
     * @return given an ipAccessList, and an IPAddressV4, call isAllowed as param
     * on an ip
     */
    boolean isAllowed(IIPAccessList ipAccessList, IPAddressV4 ip);
    /**
     * @return given an ipAccessList, and an IPAddressV4, call isDenied 
     * on an ip
     */
    boolean isDenied(IIPAccessList ipAccessList, IPAddressV4 ip);
}
