package com.draritra.commons.networks;

/**
 * An IPAccessList holds two IPMetaLists which represent IPCollections of allowed
 * and denied IPs for a specific scope of access. For access to a particular
 * service, define an additional class implementing this interface referencing the
 * IPAccessList.
 *
 */

public interface IIPAccessList {

    boolean hasCustomRulesFor(AccessType type);

    AccessListMatch isAllowedInbound(IPCollection ips);

    AccessListMatch isDeniedInbound(IPCollection ips);

    AccessListMatch isAllowedOutbound(IPCollection ips, int port);

    AccessListMatch isDeniedOutbound(IPCollection ips, int port);

    IPOutboundMetaList getAllowOutbound();
    
    IPOutboundMetaList getDenyOutbound();

	IPMetaList getAllowInbound();
	
	IPMetaList getDenyInbound();

    default void initFromDBIfNeeded() {
    };
}
