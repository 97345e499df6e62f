/*
 * Decides whether a URL or host resolves to an address on this machine or on a private or local
 * network. The string constructor resolves every address for the host up front. isRestricted then
 * tests each address with the JDK address-kind checks, the local network interfaces, and an IPv6
 * unique-local prefix test.
 */
package com.draritra.commons.networks;

import com.glide.util.StringUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class RestrictedIPAddress {
    
    private InetAddress[] fInetAddress;
    
    public RestrictedIPAddress(String url) {
        if (StringUtil.nil(url)) {
            throw new IllegalArgumentException();
        }
        fInetAddress = getInetAddressForUrl(url);
    }
    
    public RestrictedIPAddress(InetAddress ipAddress){
        if ( ipAddress == null){
            throw new IllegalArgumentException();
        }
        fInetAddress = new InetAddress[]{ipAddress};
    }
    
    /**
     * Returns true as soon as one resolved address qualifies; when resolution failed and the array
     * is null, it returns false.
     */
    public boolean isRestricted() {
        if (fInetAddress != null) {
            for(InetAddress ip : fInetAddress) {
                // An address counts as restricted if it is wildcard, loopback, bound to a local
                // interface, site-local, link-local, or IPv6 unique-local.
                if (ip.isAnyLocalAddress() || ip.isLoopbackAddress() || networkInterfaceExistsForInetAddress(ip) || ip.isSiteLocalAddress() || ip.isLinkLocalAddress() || isULA( ip )) {
                    return true;
                }
            }
        }

        return false;
    }
    
    InetAddress[] getInetAddressForUrl(String url) {
        try {
            return InetAddress.getAllByName(new URL(url).getHost());
        } catch (UnknownHostException | MalformedURLException e) {
            try {
                // Treats the whole string as a host name or literal; if that also fails to
                // resolve, null is stored.
                return InetAddress.getAllByName(url);
            } catch (UnknownHostException e1) {
                return null;
            }
        }
    }
    
    boolean networkInterfaceExistsForInetAddress(InetAddress inetAddress) {
        try {
            return NetworkInterface.getByInetAddress(inetAddress) != null;
        } catch (SocketException e) {
            // A lookup error is reported as "no matching interface" rather than propagated.
            return false;
        }
    }
    // Unique local address check, specific for ipv6
    private static boolean isULA(InetAddress ip){
        // A first byte of 0xfc or 0xfd covers the fc00::/7 range; IPv4 addresses never match
        // because of the type check.
        return ip instanceof Inet6Address && ((ip.getAddress()[0] & 0xff) == 0xfc || (ip.getAddress()[0] & 0xff) == 0xfd);
    }
}
