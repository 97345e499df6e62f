/*
 * Blocks access to a URI when its host appears in either of two host collections, compared
 * case-insensitively, by logging a security warning and throwing SecurityException. The first
 * collection is fixed at construction, while the second can be swapped later through
 * setOtherHosts. Checking can be turned off per thread, and a URI whose host cannot be read is
 * blocked as well.
 */
package com.glide.util;

import com.google.common.collect.ImmutableCollection;

import java.util.Collection;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class HostBlacklist implements IURIChecker {

    /**
     * Each thread starts enabled, and setEnabled changes only the calling thread, so other threads
     * keep checking.
     */
    private ThreadLocal<Boolean> fEnabled = ThreadLocal.withInitial(() -> Boolean.TRUE);
    private final ImmutableCollection<String> fGoldenHosts;
    /**
     * Not final, because setOtherHosts replaces the whole collection instead of changing it in
     * place.
     */
    private ImmutableCollection<String> fOtherHosts;

    private HostBlacklist(Collection<String> hosts, Collection<String> otherHosts) {
        fGoldenHosts = ImmutableUtils.nullSafeImmutableSetFrom(hosts);
        fOtherHosts = ImmutableUtils.nullSafeImmutableSetFrom(otherHosts);
    }

    public void setEnabled(boolean enable) {
        fEnabled.set(enable);
    }

    public boolean isEnabled() {
        return fEnabled.get().booleanValue();
    }

    public void setOtherHosts(Collection<String> otherHosts) {
        fOtherHosts = ImmutableUtils.nullSafeImmutableSetFrom(otherHosts);
    }

    @Override
    public void validateURI(URI uri) {
        // A null URI, or a thread with checking turned off, passes with no check.
        if(isEnabled() && uri != null) {
            try {
                String host = uri.getHost();
                if(CollectionUtil.containsIgnoreCase(fGoldenHosts, host) || mutableHostsContains(host)) {
                    String msg = String.format("Access to %s is blocked because it is on the blacklist.", host);
                    Log.securityWarn(msg);
                    throw new SecurityException(msg);
                }
            } catch (URIException e) {
                //if we can't check the host because the url is invalid then access is not allowed
                String msg = String.format("Access to %s is blocked because its host could not be determined.", uri);
                Log.securityWarn(msg);
                throw new SecurityException(msg);
            }
        }
    }

    private boolean mutableHostsContains(String host) {
        return CollectionUtil.containsIgnoreCase(fOtherHosts, host);
    }

    public static HostBlacklist from(Collection<String> goldenHosts, Collection<String> otherHosts) {
        return new HostBlacklist(goldenHosts, otherHosts);
    }
}
