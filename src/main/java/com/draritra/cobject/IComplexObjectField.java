/*
 * A schema field: typed, faceted, and linked to a parent. The defaults give Optional access to two
 * facet kinds, looked up by class through getFacet: SimpleMapFacet for named attributes and
 * SimpleChoiceFacet for choice keys and values. setFacetValue edits the map facet or creates one,
 * but only while the field has no parent.
 */
package com.draritra.cobject;

import com.draritra.cobject.facet.SimpleChoiceFacet;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.IComplexObjectFieldParent;
import com.draritra.cobject.impl.IComplexTyped;

import java.util.Map;
import java.util.Optional;

public interface IComplexObjectField
	extends IFaceted, IIntrinsicFaceted, IComplexTyped
{
	IComplexObjectFieldParent getFieldParent();
	void setFieldParent(IComplexObjectFieldParent parent);

	// default facets (special static-handling for the easy, common cases)

	default Optional<SimpleMapFacet> getDefaultFacet() {
		return Optional.ofNullable((SimpleMapFacet) getFacet(SimpleMapFacet.class));
	}

	default Optional<String> getDefaultFacetAttribute(String facetName) {
		// Empty both when there is no map facet and when the attribute is absent, since map()
		// turns a null result into empty.
		return getDefaultFacet().map(simpleMapFacet -> {
			return simpleMapFacet.getAttribute(facetName);
		});
	}

	// choice facets (choice value keys to values)

	default Optional<SimpleChoiceFacet> getChoiceFacet() {
		return Optional.ofNullable((SimpleChoiceFacet) getFacet(SimpleChoiceFacet.class));
	}

	default Optional<Object> getChoice(String choice) {
		Optional<SimpleChoiceFacet> optional = Optional.ofNullable((SimpleChoiceFacet) getFacet(SimpleChoiceFacet.class));
		// Empty when the choice facet is missing or the key has no choice.
		return optional.isPresent() ? Optional.ofNullable(optional.get().getChoice(choice)) : Optional.empty();
	}

	default Optional<Map<String, Object>> getChoices() {
		Optional<SimpleChoiceFacet> optional = Optional.ofNullable((SimpleChoiceFacet) getFacet(SimpleChoiceFacet.class));
		return optional.isPresent() ? Optional.ofNullable(optional.get().getChoices()) : Optional.empty();
	}

	default void setFacetValue(String facetName, String facetValue) {
		// Facets are fixed once the field is attached; attempts after that throw.
		if (getFieldParent() != null) {
			throw new IllegalStateException("can't modify field facets once they have a parent");
		}

		Optional<SimpleMapFacet> o = getDefaultFacet();

		// An existing map facet is changed in place; otherwise a new facet holding just this
		// attribute is set.
		if (o.isPresent()) {
			o.get().addAttribute(facetName, facetValue);
		} else {
			SimpleMapFacet newFieldFacet = new SimpleMapFacet();
			newFieldFacet.addAttribute(facetName, facetValue);
			setFacet(newFieldFacet);
		}
	}
}
