package com.draritra.commons.networks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * <p>
 * A DNS based implementation to resolve hostnames to their IP addresses and the
 * associated reverse.
 * </p>
 */
public class DNSResolver implements IHostnameResolver {
	/**
	 * Constructs a new <code>DNSResolver</code> instance.
	 */
	public DNSResolver() {
		super();
	}

	/**
	 * @see com.draritra.commons.networks.IHostnameResolver#resolve(java.lang.String)
	 */
	@Override
    public IPAddressV4[] resolve(final String hostname) {
		// Callers always get an array, never null; an unknown host yields an empty one.
		IPAddressV4[] result = new IPAddressV4[0];

		try {
			final InetAddress[] inas = InetAddress.getAllByName(hostname);

			result = new IPAddressV4[inas.length];
			int n = 0;
			for (int i = 0; i < inas.length; i++) {
				if (inas[i] instanceof Inet4Address) {
					result[n++] = IPAddressV4.getIPAddressV4Instance(inas[i].getHostAddress());
				}
			}
			result = Arrays.copyOf(result, n);
		} catch (final UnknownHostException e) {
			// An unknown host resolves to no addresses.
		}

		return result;
	}

	/**
	 * @see com.draritra.commons.networks.IHostnameResolver#resolve(com.draritra.commons.networks.IPAddressV4)
	 */
	@Override
    public String[] resolve(final IPAddressV4 ip) {
		// Holds at most one name; it stays empty when the reverse lookup gives back only the
		// address.
		String[] result = new String[0];

		try {
			// The argument is an address literal, so no forward lookup happens here.
			final InetAddress ina = InetAddress.getByName(ip.toString());
			// getCanonicalHostName does the reverse lookup and returns the textual address when no
			// name is found.
			final String hn = ina.getCanonicalHostName();
			// A failed reverse lookup returns the address itself:
			if (!hn.equals(ip.toString())) {
				result = new String[1];
				result[0] = hn;
			}
		} catch (final UnknownHostException e) {
			// An unknown address resolves to no hostnames.
		}

		return result;
	}
}
