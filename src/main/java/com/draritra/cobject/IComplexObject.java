/*
 * A complex object with a schema type; it is both a value parent and a field parent, and it can be
 * turned into a path tree. The defaults get the schema from getType, and the CharSequence facet
 * setter splits the path into segments and hands it to the Iterable overload. The IFaceted
 * overrides narrow the child types to field values.
 */
package com.draritra.cobject;

import com.glide.path.IToPathTree;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.IComplexObjectFieldParent;
import com.draritra.cobject.impl.IComplexValueParent;

import java.util.Collection;
import java.util.Map;

public interface IComplexObject
	extends IComplexValueParent, IComplexObjectFieldParent, IToPathTree
{
	default void setFacetOnFieldValue(final CharSequence fieldPath, final IFacet facet)
		{
			setFacetOnFieldValue(Path.segmentIterableFor(fieldPath), facet);
		}

	void setFacetOnFieldValue(final Iterable<? extends PathSegment> path, final IFacet facet);
	void setFacetOnFieldValue(final PathSegment path, final IFacet facet);

	@Override ComplexObjectSchemaType getType();

	/**
	 * True exactly when getType returns non-null.
	 */
	default boolean hasSchema() { return (getType() != null); }

	default IComplexObjectSchema getSchema()
		{
			final ComplexObjectSchemaType type = getType();
			// Null-safe: with no type there is no schema.
			return (type == null) ? null : type.getSchema();
		}

	// IFaceted
	@Override Collection<IComplexObjectFieldValue> getFacetedChildren();
	@Override Map<String, IComplexObjectFieldValue> getFacetedChildrenMap();
	@Override IComplexObjectFieldValue getFacetedChild(final PathSegment name);
}
