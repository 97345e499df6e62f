package com.draritra.commons.networks;

/**
 * A set of attributes discovery will add as tags to all the CIs found in an
 * IPCollection that has it. For instance, if this IPCollection is part of an IP
 * include collection, and will be used to discovery app servers, this type of
 * IPCollection will contain discovery attributes
 * "type=app_server,license=orACLE:enterprise"
 */
public interface IDiscoveryAttributes {

    /**
     * @return the set of attributes to be assigned to all CIs found at addresses
     * contained this IPCollection
     */
    String getDiscoveryAttributes();

    /**
     * @param attrs to be assigned to all the CIs found at addresses contained
     * this IPCollection
     */
    void setDiscoveryAttributes(String attrs);

}
