/*
 * A union value: all fields are stored in the parent object under the union's merged schema, and
 * fCurrentSelector names the chosen alternative. The selection is set in one of four ways: by
 * setValue with a ComplexObject (matched by type equality), by setSelectedType with a name, by
 * writing the discriminator through setRawValue, or by determineSelectedType after parsing JSON.
 * While the selector is null, getType resolves to the merged type; after selection, getType and
 * getValue expose only that alternative's fields.
 */
package com.draritra.cobject;

import com.glide.path.InvalidPathException;
import com.glide.path.PathSegment;
import com.draritra.cobject.serializer.SerializerResult;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class ComplexUnion extends ComplexObject implements IComplexUnion {

	private String fCurrentSelector;
	private final ComplexObjectUnionSchemaType fUnionSchemaType;

	public ComplexUnion(String name, ComplexObjectUnionSchemaType schemaType) {
		// The merged schema lets the parent accept any field of any alternative.
		super(name, schemaType.getUnionTypeWithAllFields());
		fUnionSchemaType = schemaType;
	}

	public ComplexUnion(ComplexObjectUnionSchemaType schemaType) {
		super(schemaType.getUnionTypeWithAllFields());
		fUnionSchemaType = schemaType;
	}

	@Override
	public SerializerResult fromDataJson(final String json) throws IOException {
		// The parsed object goes to the parent's setValue directly, so the override here does not
		// try to match its type; determineSelectedType then infers the alternative from the stored
		// fields.
		final SerializerResult res = super.fromDataJson(json);
		final ComplexObject co = res.getComplexObject();
		super.setValue(co);

		fCurrentSelector = determineSelectedType();

		// When no alternative is found, the result keeps its other data but carries no object.
		if (fCurrentSelector == null) {
			res.setComplexObject(null);
		} else {
			res.setComplexObject(this);
		}

		return res;
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof ComplexObject) {
			// Selection happens before storing. If the type matches no entry,
			// ComplexObjectUnionException is thrown and nothing is stored.
			setSelectedType(((ComplexObject) value).getType());
		}
		super.setValue(value);
	}

	public static SerializerResult fromDataJson(ComplexObjectUnionSchemaType unionType, final String json)
			throws IOException {
		return new ComplexUnion(unionType).fromDataJson(json);
	}

	@Override
	public String getSelectedType() {
		return fCurrentSelector;
	}

	@Override
	public void setSelectedType(final String selectedTypeName)
		{ // blind set (no check of values)
			// getUnionType(null) returns the merged type, not null, so a null name passes this
			// check and selects the merged schema.
			final ComplexObjectSchemaType selectedType = fUnionSchemaType.getUnionType(selectedTypeName);
			if (selectedType == null)
				throw new IllegalArgumentException("Invalid selected Type: " + selectedTypeName);

			final PathSegment discriminator = fUnionSchemaType.getDiscriminatorField();
			if (discriminator != null)
				super.setRawValue(discriminator.segmentName(), selectedTypeName);

			fCurrentSelector = selectedTypeName;
		}

	@Override
	public String determineSelectedType()
		{
			// With a discriminator, its stored string is taken as the selector without checking
			// that it names an alternative; a missing value gives null.
			if (fUnionSchemaType.getDiscriminatorField() != null) {

				final IComplexObjectFieldValue discriminatorField = super.getValue(fUnionSchemaType.getDiscriminatorField());
				fCurrentSelector = (discriminatorField == null) ? null : discriminatorField.asString();

			} else {

				// find unique match for ONE_OF

				boolean match = false;
				String currentSelector = null;

				// An alternative matches when its fields include every field set so far. For
				// example, with A{id,name} and B{id,code}: setting {id,name} selects A. Setting
				// only {id} matches both, so ONE_OF throws and ANY_OF keeps the first match in
				// iteration order.
				if (this.fChildren != null) {

					final Set<String> setFields = this.fChildren.keySet();

					for (final Map.Entry<String, ComplexObjectSchemaType> schemaEntry: fUnionSchemaType.getUnionTypes().entrySet()) {

						if (schemaEntry.getKey() == ComplexObjectUnionSchemaType.UNION_SCHEMA_KEY) {
							continue;
						}

						final ComplexObjectSchemaType schemaType = schemaEntry.getValue();
						final Set<String> fields = schemaType.getSchema().getFacetedChildrenMap().keySet();

						if (fields.containsAll(setFields)) {

							if (match && (ComplexObjectUnionSchemaType.UnionKind.ONE_OF == fUnionSchemaType.getUnionKind())) {
								throw new IllegalStateException("One-of Kind cannot have two schemas which match.");
							}

							currentSelector = schemaEntry.getKey();
							match = true;
							if (ComplexObjectUnionSchemaType.UnionKind.ANY_OF == fUnionSchemaType.getUnionKind())
								break;
						}
					}
				}

				// No set fields or no match leaves the selector null.
				fCurrentSelector = currentSelector;
			}

			return fCurrentSelector;
		}

	@Override
	public ComplexObjectUnionSchemaType getUnionType() {
		return fUnionSchemaType;
	}

	@Override
	public ComplexObjectSchemaType getType()
		{
			// A null selector resolves to the merged type, so field access works before any
			// selection.
			return fUnionSchemaType.getUnionType(fCurrentSelector);
		}

	@Override
	public void setRawValue(PathSegment fieldPath, Object value) throws UnsupportedOperationException, InvalidPathException {
		// Writing the discriminator changes the selection instead of storing directly; a value
		// that is not a String throws ClassCastException.
		if (fieldPath.equals(fUnionSchemaType.getDiscriminatorField())) {
			setSelectedType((String) value);
		}
		else {
			super.setRawValue(fieldPath, value);
		}
	}

	@Override
	public IComplexObjectFieldValue getValue(final PathSegment childSegment) {
		// A stored field outside the current schema reads as null; after selection that hides the
		// other alternatives' fields.
		if (getType().getSchema().getField(childSegment) != null) {
			return super.getValue(childSegment);
		}
		return null;
	}

	@Override
	public String setSelectedType(final ComplexObjectSchemaType type)
		{
			String currentSelector = null;
			// find match
			for (final Map.Entry<String, ComplexObjectSchemaType> entry: fUnionSchemaType.getUnionTypes().entrySet()) {
				// Iteration includes the merged entry, so a type equal to the merged type selects
				// the null key; a null type throws NullPointerException.
				if (type.equals(entry.getValue())) {
					currentSelector = entry.getKey();
					break;
				}
			}

			if (currentSelector == null) {
				throw new ComplexObjectUnionException("Supplied Complex Object does not match any type.");
			}

			fCurrentSelector = currentSelector;
			return currentSelector;
		}

	private boolean isAllowedValue(final Map<String,Object> value)
		{
			final Set<String> schemaFields = getType().getSchema().getFacetedChildrenMap().keySet();
			return schemaFields.containsAll(value.keySet());
		}

}
