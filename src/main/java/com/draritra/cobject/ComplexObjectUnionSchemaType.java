/*
 * Describes a union type: a map of named schema alternatives, a kind (ANY_OF or ONE_OF), and an
 * optional discriminator field. Construction runs initUnionTypes, which checks the alternatives,
 * merges all their fields into one extra schema type stored under the null key, and returns a
 * read-only map. computeHashCode must run last, because it reads the kind, the map and the
 * discriminator. Equality and hashing skip the merged entry. ComplexUnion stores values against
 * the merged type and picks an alternative out of this map.
 */
package com.draritra.cobject;

import com.glide.collections.SncCollections;
import com.glide.path.PathSegment;
import com.draritra.cobject.facet.IFacet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A ComplexObject type representing a union of type alternatives. The union
 * itself does not have an individual schema. However, there is one special
 * schema type with null key in the union which has all fields from all the
 * union type alternatives.
 */
public class ComplexObjectUnionSchemaType extends ComplexObjectType {
	/**
	 * Every lookup and comparison in this class uses == against this null key to find or skip the
	 * merged entry.
	 */
	public static final String UNION_SCHEMA_KEY = null; // special schema type with all fields
	/**
	 * The root union. Its private constructor gives it an empty map with no merged entry, so
	 * getUnionTypeWithAllFields returns null for it. It is the default supertype in the
	 * two-argument constructor.
	 */
	public static final ComplexObjectUnionSchemaType UNION = new ComplexObjectUnionSchemaType("Union", ComplexObjectNamespace.ANY);
	private final Map<String, ComplexObjectSchemaType> fUnionTypes;

	public enum UnionKind {
		ANY_OF,
		ONE_OF;
	}

	private final UnionKind fKind;
	private final PathSegment fDiscriminatorField;

	/**
	 * Used only for UNION. It skips initUnionTypes, which rejects an empty map.
	 */
	private ComplexObjectUnionSchemaType(final String typeName, final ComplexObjectType supertype) {
		super(typeName, supertype);
		fUnionTypes = Collections.emptyMap();
		fDiscriminatorField = null;
		fKind = UnionKind.ANY_OF;
		// computeHashCode starts from the value the inherited fHashCode holds before this
		// assignment, then the result replaces it.
		fHashCode = computeHashCode();
	}

	/**
	 * Makes a ONE_OF union under UNION with no discriminator.
	 */
	public ComplexObjectUnionSchemaType(final String typeName,
			final Map<String, ComplexObjectSchemaType> unionTypes) {
		this(typeName, UNION, unionTypes);
	}

	public ComplexObjectUnionSchemaType(final String typeName,
			final ComplexObjectUnionSchemaType supertype,
			final Map<String, ComplexObjectSchemaType> unionTypes) {
		super(typeName, supertype);
		fUnionTypes = initUnionTypes(unionTypes, null);
		fDiscriminatorField = null;
		fKind = UnionKind.ONE_OF;
		fHashCode = computeHashCode();
	}

	public ComplexObjectUnionSchemaType(final ComplexObjectNamespace namespace,
			final String typeName,
			final ComplexObjectUnionSchemaType supertype,
			final Map<String, ComplexObjectSchemaType> unionTypes) {
		this(namespace, typeName, supertype, unionTypes, null, UnionKind.ONE_OF, null);
	}

	public ComplexObjectUnionSchemaType(final String namespaceName,
			final String typeName,
			final ComplexObjectUnionSchemaType supertype,
			final Map<String, ComplexObjectSchemaType> unionTypes) {
		this(namespaceName, typeName, supertype, unionTypes, null, UnionKind.ONE_OF, null);
	}

	public ComplexObjectUnionSchemaType(final ComplexObjectNamespace namespace,
			final String typeName,
			final ComplexObjectUnionSchemaType supertype,
			final Map<String, ComplexObjectSchemaType> unionTypes,
			final PathSegment discriminatorField,
			final UnionKind unionKind,
			final Iterable<IFacet> facets) {
		super(namespace, typeName, supertype, facets);

		// The check can only come after the super call. A null kind would otherwise fail later at
		// fKind.ordinal() inside computeHashCode.
		if (unionKind == null) {
			throw new IllegalArgumentException("UnionKind required");
		}

		fKind = unionKind;
		// Must follow the super call, because initUnionTypes reads getNamespace() to build the
		// merged schema.
		fUnionTypes = initUnionTypes(unionTypes, discriminatorField);
		fDiscriminatorField = discriminatorField;
		fHashCode = computeHashCode();
	}

	public ComplexObjectUnionSchemaType(final String namespaceName,
			final String typeName,
			final ComplexObjectUnionSchemaType supertype,
			final Map<String, ComplexObjectSchemaType> unionTypes,
			final PathSegment discriminatorField,
			final UnionKind unionKind,
			final Iterable<IFacet> facets) {
		super(namespaceName, typeName, supertype, facets);

		if (unionKind == null) {
			throw new IllegalArgumentException("UnionKind required");
		}

		fKind = unionKind;
		fUnionTypes = initUnionTypes(unionTypes, discriminatorField);
		fDiscriminatorField = discriminatorField;
		fHashCode = computeHashCode();
	}

	/**
	 * Returns a read-only copy of the alternatives plus the merged entry. It throws
	 * IllegalArgumentException for a null or empty map, a null alternative, an alternative without
	 * the discriminator field, or one field name with two types. For example,
	 * A{id:int,name:string} and B{id:int,code:string} merge to {id,name,code}; if B had id:string,
	 * the call throws.
	 */
	private Map<String, ComplexObjectSchemaType> initUnionTypes(
			final Map<String, ComplexObjectSchemaType> unionTypes,
			final PathSegment discriminator) {

		if ((unionTypes == null) || unionTypes.isEmpty()) {
			throw new IllegalArgumentException("must provide at least one type for complex union");
		}

		// The extra slot leaves room for the merged entry added after the loop.
		final Map<String, ComplexObjectSchemaType> types = SncCollections.newLinkedHashMap(unionTypes.size() + 1);
		types.putAll(unionTypes);

		// check type consistency & add field with all fields
		final Map<String,ComplexObjectType> fieldTypes = new HashMap<>();

		for (final ComplexObjectSchemaType type : types.values()) {
			if (type == null) {
				throw new IllegalArgumentException("null complex union type not allowed");
			}

			// update map of all fields
			final IComplexObjectSchema schema = type.getSchema();

			// Each alternative must declare the discriminator field, so the selector name can be
			// stored in it whichever alternative is chosen.
			if ((discriminator != null) && (schema.getField(discriminator) == null)) {
				throw new IllegalArgumentException(
					"complex union schema type missing discriminator field '"
						+ discriminator + "'");
			}

			for (final IComplexObjectField field : schema) {
				final String name = field.getName();
				final ComplexObjectType fieldType = fieldTypes.get(name);

				// The first alternative that declares a name fixes its type; each later one must
				// have an equal type.
				if (fieldType == null) {
					fieldTypes.put(name, field.getType());
				} else if (!fieldType.equals(field.getType())) {
					throw new IllegalArgumentException(
						"complex union incompatible types for field '"
							+ name + "'");
				}
			}
		}

		// The merged type is built in this union's namespace from the name-to-type map collected
		// above.
		final ComplexObjectSchemaType allFieldsSchemaType = ComplexObjectSchema
			.create()
			.withNamespace(getNamespace())
			.addFields(fieldTypes)
			.build()
			.getType();

		// Added after the loop so validation never sees it; the map is then wrapped read-only.
		types.put(UNION_SCHEMA_KEY, allFieldsSchemaType);
		return Collections.unmodifiableMap(types);
	}

	@Override
	public ComplexObjectUnionSchemaType getType() {
		return this;
	}

	public UnionKind getUnionKind() {
		return fKind;
	}

	public Map<String, ComplexObjectSchemaType> getUnionTypes() {
		return fUnionTypes;
	}

	public ComplexObjectSchemaType getUnionType(final String unionTypeName) {
		return fUnionTypes.get(unionTypeName);
	}

	public ComplexObjectSchemaType getUnionTypeWithAllFields() {
		return fUnionTypes.get(UNION_SCHEMA_KEY);
	}

	public PathSegment getDiscriminatorField() {
		return fDiscriminatorField;
	}

	/**
	 * Compares union kind, discriminator field and union subtypes; the
	 * all-fields schema type is not compared.
	 */
	@Override
	public boolean equals(Object o) {

		if (!super.equals(o)) {
			return false;
		}

		final ComplexObjectUnionSchemaType type = (ComplexObjectUnionSchemaType)o;

		if (type.getUnionKind() != getUnionKind() ||
			!Objects.equals(getDiscriminatorField(), type.getDiscriminatorField())) {
			return false;
		}

		final Map<String, ComplexObjectSchemaType> map = type.getUnionTypes();

		// Both sizes include the merged entry, so the counts are compared like for like.
		if (map.size() != fUnionTypes.size()) {
			return false;
		}

		for (final Map.Entry<String, ComplexObjectSchemaType> entry : fUnionTypes.entrySet()) {

			// Identity with null picks out the merged entry, which equals() leaves out on purpose.
			if (entry.getKey() == UNION_SCHEMA_KEY) {
				continue;
			}

			if (!Objects.equals(entry.getValue(), map.get(entry.getKey()))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * XOR over each key-hash ^ value-hash gives the same result in any iteration order. This
	 * matches equals, which looks entries up by key. The merged entry is skipped: its key is null,
	 * and equals ignores it.
	 */
	private int computeHashCode() {

		int hashCode = fHashCode + fKind.ordinal();

		for (final Map.Entry<String, ComplexObjectSchemaType> entry : fUnionTypes.entrySet()) {
			if (entry.getKey() != UNION_SCHEMA_KEY) {
				hashCode ^= (entry.getKey().hashCode() ^ entry.getValue().hashCode());
			}
		}

		if (fDiscriminatorField != null) {
			hashCode ^= fDiscriminatorField.hashCode();
		}

		return hashCode;
	}
}
