package com.draritra.commons.networks;

/**
 * Holds a single rule of allows and deny ip access lists.
 */
public class IPAccessRule<T extends IPMetaList> {
    private final T fAllow;
    private final T fDeny;

    public IPAccessRule(T allow, T deny) {
        fAllow = allow;
        fDeny = deny;
    }

    public boolean hasCustomRules() {
        return !fAllow.isIPCollectionListEmpty() || !fDeny.isIPCollectionListEmpty();
    }

    public T getAllow() {
        return fAllow;
    }

    public T getDeny() {
        return fDeny;
    }
}
