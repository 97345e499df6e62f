package com.draritra.cobject.impl;

import com.draritra.cobject.IFaceted;
import com.draritra.cobject.INamingParent;

public abstract class FacetGroupOwner implements IFaceted {
    private FacetGroup fFacetGroup;

    /** NOTE: The FacetGroup may be null.  A call to group() ensures a
     * FacetGroup is created if one has not been created yet. */

    public FacetGroup getFacetGroup() {
        return fFacetGroup;
    }

    protected void setFacetGroup(FacetGroup facetGroup) {
        fFacetGroup = facetGroup;
    }

    /**
     * Creates the group on first use. A naming parent gets its group first so this one can join
     * it. A parent without a group leaves this one under a new root.
     */
    protected FacetGroup group() {
        if (fFacetGroup == null) {
            FacetGroupOwner parent = getFacetParent() instanceof FacetGroupOwner ? (FacetGroupOwner)getFacetParent() : null;
            if (parent instanceof INamingParent)
                parent.group(); // make sure the naming parent has its group first

            fFacetGroup = new FacetGroup(parent == null ? null : parent.fFacetGroup, this);
        }
        return fFacetGroup;
    }
    
}
