package com.draritra.cobject;

/**
 * INamingParent is a mixin-interface that provides names and keys for
 * {@link IFaceted} children.
 *
 */

public interface INamingParent {
    /**
     * Both methods take the child whose name or key is wanted.
     */
    String childName(IFaceted child);
    String childKey(IFaceted child);

    String getRealName();
}
