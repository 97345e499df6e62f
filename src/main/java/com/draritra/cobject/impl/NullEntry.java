/*
 * Null list entry that adds an optional entry segment to the null value and keeps its own type
 * field, which getType returns in place of the superclass's.
 */
package com.draritra.cobject.impl;

import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IComplexValueList;

/** A Null implementation of the IComplexValueList.Entry.
 */
public final class NullEntry extends NullComplexValue implements IComplexValueList.Entry {

    /**
     * Segment and type are both null.
     */
    public static final NullEntry INSTANCE = new NullEntry();
    private ComplexObjectType fType;
    private PathSegment fSegment;


    private NullEntry() {}

    /** The provided type is returned by getType(). */
    public NullEntry(ComplexObjectType type) {
        fType = type;
    }

    public NullEntry(PathSegment segment, ComplexObjectType type) {
        fType = type;
        fSegment = segment;
    }

    /**
     * Returns null rather than this, so callers must check before reading the entry's value.
     */
    @Override
    public IComplexValue getEntryValue() {
        return null;
    }

    @Override
    public PathSegment getEntrySegment() {
        return this.fSegment;
    }

    @Override
    public ComplexObjectType getType() {
        return this.fType;
    }

}
