package com.draritra.cobject;

import com.glide.path.IToPathTree;
import com.glide.path.PathSegment;
import com.draritra.cobject.impl.IComplexAnyValue;
import com.draritra.cobject.impl.IComplexValueParent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A collection of complex values that is addressed by either numeric index
 * or path segment. Its "Value" is the list of entries that make up the values
 * of the children.
 */
public interface IComplexValueList extends List<IComplexValue>, IComplexValueParent, IToPathTree
{
    /**
     * A list entry pairs a child value with the path segment that addresses it.
     */
    interface Entry extends IComplexAnyValue
    {
        IComplexValue getEntryValue();
        PathSegment getEntrySegment();
    }

    @Override
    ComplexObjectCollectionType getType();

    ComplexObjectType getElementType();

    @Override
    List<Entry> getFacetedChildren();

    @Override
    Map<String, Entry> getFacetedChildrenMap();

    boolean containsSegment(PathSegment segment);

    @Override
    default ComplexObjectType getComplexValueType(PathSegment childSegment)
    {
        // The wildcard is matched by identity, so only the shared WILDCARD_SEGMENT constant
        // counts. Segments not in the list give null.
        return childSegment == PathSegment.WILDCARD_SEGMENT || containsSegment(childSegment) ? getElementType() : null;
    }


    /**
     * Returns a java list of entries.
     *
     * @return a java list of entries
     */
    @Override
    List<Entry> getValue();

    /**
     * Returns an iterator over the entries of this list.
     *
     */
    Iterator<Entry> entryIterator();

}
