package com.draritra.commons.networks;

/**
 * Declares the methods an object must
 * respond to in order to provide DNS resolution services.
 */

public interface IHostnameResolver {

    IPAddressV4[] resolve(String hostname);
    String[] resolve(IPAddressV4 ip);

}
