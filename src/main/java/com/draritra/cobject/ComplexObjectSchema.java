/*
 * Defines a complex object schema: named, typed fields plus type facets, with field lookup and
 * iteration that fall back to a supertype schema when that supertype is a schema type. It also
 * provides a fluent builder that assembles a schema from field paths. The builder records each
 * path and its type in a path tree, and it collects attribute, map and choice facets against the
 * most recently added field. On build() it walks that tree so that nested paths become anonymous
 * schema types and indexed paths become anonymous list types. A schema accepts fields only during
 * construction: once its type is assigned, adding a child throws, and its public facet setters and
 * removers throw unconditionally.
 */
package com.draritra.cobject;

import com.glide.collections.SncCollections;
import com.glide.path.IPath;
import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.path.PathSyntaxType;
import com.glide.path.PathTree;
import com.draritra.cobject.facet.FacetTargetKind;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.ISerializableFacet;
import com.draritra.cobject.facet.SimpleChoiceFacet;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.FacetedParent;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.impl.ITypeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * {@code IComplexObjectSchema} represents the metadata for a type of complex object. A schema is also referred to as an
 * object type. The schema contains the fields for the object. Each field has a name and a type. The type of the field
 * may be {@code java.lang.Object} for fields with variable types or may be a scalar type or a complex object type. In
 * addition, the field will indicate if it is a collection. Fields may have metadata and other attributes attached to
 * them through the {@link com.draritra.cobject.facet.IFacet} objects.
 */
public class ComplexObjectSchema extends FacetedParent implements IComplexObjectSchema {

	/**
	 * The type for this schema.
	 */
	private final ComplexObjectSchemaType fType;

	/**
	 * Create a new schema with a specific ID and supertype.
	 */
	ComplexObjectSchema(String id, ComplexObjectType supertype) {
		super(id);
		// The type is created only after the super call, and this constructor adds no fields, so
		// the schema starts empty. From here on, addChild0 rejects every new field because fType
		// is no longer null.
		this.fType = new ComplexObjectSchemaType(id, supertype, this);
	}

	/**
	 * Anonymous schema with no namespace string or name, OBJECT as supertype and no type facets.
	 * The other convenience constructors below funnel into the same five-argument form.
	 */
	public ComplexObjectSchema(Iterable<IComplexObjectField> fields) {
		this((String) null, null, ComplexObjectNamespace.OBJECT, fields, null);
	}

	public ComplexObjectSchema(IComplexObjectField... fields) {
		this(Arrays.asList(fields));
	}

	public ComplexObjectSchema(String name, IComplexObjectField... fields) {
		this(name, Arrays.asList(fields));
	}

	public ComplexObjectSchema(String name, Iterable<IComplexObjectField> fields) {
		this((String) null, name, ComplexObjectNamespace.OBJECT, fields, null);
	}

	public ComplexObjectSchema(String namespace, String name, IComplexObjectField... fields) {
		this(namespace, name, Arrays.asList(fields));
	}

	public ComplexObjectSchema(String namespace, String name, Iterable<IComplexObjectField> fields) {
		this(namespace, name, ComplexObjectNamespace.OBJECT, fields, null);
	}

	public ComplexObjectSchema(ComplexObjectNamespace namespace, String name, IComplexObjectField... fields) {
		this(namespace, name, Arrays.asList(fields));
	}

	public ComplexObjectSchema(ComplexObjectNamespace namespace, String name, Iterable<IComplexObjectField> fields) {
		this(namespace, name, ComplexObjectNamespace.OBJECT, fields, null);
	}

	public ComplexObjectSchema(String namespace, String name, ComplexObjectSchemaType supertype,
			Iterable<IComplexObjectField> fields, Iterable<IFacet> typeFacets) {
		// The supertype must be non-null because getSchema() is called on it; the convenience
		// constructors pass OBJECT. addFields runs before fType is assigned on the last line.
		// Reversing that order would make addChild0 throw for every field, since it treats a
		// non-null fType as a finished type.
		super(name, supertype.getSchema());
		if (fields != null) {
			addFields(fields);
		}
		this.fType = new ComplexObjectSchemaType(namespace, name, supertype, this, typeFacets);
	}

	public ComplexObjectSchema(ComplexObjectNamespace namespace, String name, ComplexObjectSchemaType supertype,
			Iterable<IComplexObjectField> fields, Iterable<IFacet> typeFacets) {
		// Same order as the String-namespace constructor: fields first, then the type, which is
		// what lets addChild0 accept them.
		super(name, supertype.getSchema());
		if (fields != null) {
			addFields(fields);
		}
		this.fType = new ComplexObjectSchemaType(namespace, name, supertype, this, typeFacets);
	}

	@Override
	public ComplexObjectSchemaType getType() {
		return fType;
	}

	@Override
	public IComplexObjectField getField(Iterable<? extends PathSegment> fieldPath) {
		// Multi-segment lookup is handed to the interface's static helper, with this schema as the
		// starting point.
		return IComplexObjectSchema.getField(this, fieldPath);
	}

	@Override
	public IComplexObjectField getField(PathSegment fieldSegment) {
		// With no own children, the lookup goes entirely to the supertype's schema when the
		// supertype is a schema type; otherwise null is returned.
		if (fChildren == null) {
			return fType.getSupertype() instanceof ComplexObjectSchemaType
					? ((ComplexObjectSchemaType) fType.getSupertype()).getSchema().getField(fieldSegment) : null;
		}
		// Only the segment name is used as the key. A field declared on this schema hides a
		// supertype field of the same name, because the supertype is consulted only when the local
		// lookup returns null.
		String name = fieldSegment.segmentName();
		IComplexObjectField field = (IComplexObjectField) fChildren.get(name);
		if (field == null && fType.getSupertype() instanceof ComplexObjectSchemaType) {
			field = ((ComplexObjectSchemaType) fType.getSupertype()).getSchema().getField(name);
		}
        return field;
    }

    @Override
    public Iterator<IComplexObjectField> iterator() {
        // fType is null until the end of construction, so it is checked before the supertype is
        // read.
        if (fChildren == null) {
            return fType != null && fType.getSupertype() instanceof ComplexObjectSchemaType
                    ? ((ComplexObjectSchemaType) fType.getSupertype()).getSchema().iterator()
                    : Collections.emptyIterator();
        }
        // Supertype fields come first, then this schema's own fields. The anonymous iterator
        // drains the parent iterator before switching to myIterator. Example: supertype fields x
        // and y with own field z iterate as x, y, z. Once both are exhausted, next() is passed on
        // to myIterator.next().
        final Iterator<IComplexObjectField> myIterator = getFacetedChildren().iterator();
        if (fType != null && fType.getSupertype() instanceof ComplexObjectSchemaType) {
            return new Iterator<IComplexObjectField>() {
                Iterator<IComplexObjectField> fParentIterator =
                        ((ComplexObjectSchemaType) fType.getSupertype()).getSchema().iterator();
				@Override
				public boolean hasNext() {
					return fParentIterator.hasNext() || myIterator.hasNext();
				}
				@Override
				public IComplexObjectField next() {
					return fParentIterator.hasNext() ? fParentIterator.next() : myIterator.next();
				}
            };
        } else {
            return myIterator;
        }
    }

    /**
     * Narrows the inherited collection by an unchecked cast, so callers rely on every child being
     * an IComplexObjectField.
     */
    public Collection<IComplexObjectField> getFacetedChildren() {
        return (Collection<IComplexObjectField>) super.getFacetedChildren();
    }

    public Map<String, IComplexObjectField> getFacetedChildrenMap() {
        return (Map<String, IComplexObjectField>) super.getFacetedChildrenMap();
    }

    @Override
	public Optional<String> getDefaultFieldFacetAttribute(CharSequence fieldPath, String facetName) {
		// Each facet-attribute overload resolves the field first and then shares the private
		// helper below, which turns a missing field into an empty Optional rather than an
		// exception.
		IComplexObjectField field = getField(fieldPath);
		return getDefaultFieldFacetAttribute(field, facetName);
	}

	@Override
	public Optional<String> getDefaultFieldFacetAttribute(Iterable<? extends PathSegment> fieldPath, String facetName) {
		IComplexObjectField field = getField(fieldPath);
		return getDefaultFieldFacetAttribute(field, facetName);
	}

	@Override
	public Optional<String> getDefaultFieldFacetAttribute(PathSegment fieldSegment, String facetName) {
		IComplexObjectField field = getField(fieldSegment);
		return getDefaultFieldFacetAttribute(field, facetName);
	}

	/**
	 * A null field means the path matched nothing in this schema or its supertype chain, so the
	 * attribute is reported as absent.
	 */
	private Optional<String> getDefaultFieldFacetAttribute(IComplexObjectField field, String facetName) {
		return field == null ? Optional.empty() : field.getDefaultFacetAttribute(facetName);
	}

	@Override
	public Optional<SimpleMapFacet> getDefaultFieldFacet(Iterable<? extends PathSegment> fieldPath) {
		IComplexObjectField field = getField(fieldPath);
		return getDefaultFieldFacet(field);
	}

	@Override
	public Optional<SimpleMapFacet> getDefaultFieldFacet(CharSequence fieldPath) {
		IComplexObjectField field = getField(fieldPath);
		return getDefaultFieldFacet(field);
	}

	private Optional<SimpleMapFacet> getDefaultFieldFacet(IComplexObjectField field) {
		return field == null ? Optional.empty() : field.getDefaultFacet();
	}

	@Override
	public Optional<SimpleMapFacet> getDefaultTypeFacet() {
		// Type-level facets are held by the schema type, not by the schema itself, so both type
		// facet queries go to fType.
		return fType.getDefaultFacet();
	}

	@Override
	public Optional<String> getDefaultTypeFacetAttribute(String facetName) {
		return fType.getDefaultFacetAttribute(facetName);
	}

    @Override
    public Optional<Object> getChoice(CharSequence fieldPath, String facetName) {
        IComplexObjectField field = getField(fieldPath);
        return getChoice(field, facetName);
    }

    @Override
    public Optional<Object> getChoice(Iterable<? extends PathSegment> fieldPath, String facetName) {
        IComplexObjectField field = getField(fieldPath);
        return getChoice(field, facetName);
    }

    @Override
    public Optional<Object> getChoice(PathSegment fieldSegment, String facetName) {
        IComplexObjectField field = getField(fieldSegment);
        return getChoice(field, facetName);
    }

    /**
     * Choices follow the same resolve-then-delegate pattern as the facet lookups: a path that
     * matches no field yields an empty Optional instead of reaching the field.
     */
    private Optional<Object> getChoice(IComplexObjectField field, String choice) {
        return field == null ? Optional.empty() : field.getChoice(choice);
    }

    @Override
    public Optional<Map<String, Object>> getChoices(CharSequence fieldPath) {
        IComplexObjectField field = getField(fieldPath);
        return getChoices(field);
    }

    @Override
    public Optional<Map<String, Object>> getChoices(Iterable<? extends PathSegment> fieldPath) {
        IComplexObjectField field = getField(fieldPath);
        return getChoices(field);
    }

    @Override
    public Optional<Map<String, Object>> getChoices(PathSegment fieldSegment) {
        IComplexObjectField field = getField(fieldSegment);
        return getChoices(field);
    }

    private Optional<Map<String, Object>> getChoices(IComplexObjectField field) {
        return field == null ? Optional.empty() : field.getChoices();
    }

    @Override
	public Optional<SimpleMapFacet> getDefaultFieldFacet(PathSegment fieldSegment) {
		IComplexObjectField field = getField(fieldSegment);
		return getDefaultFieldFacet(field);
	}

	/**
	 * Constructors call addFields before assigning fType, so this guard lets those calls through
	 * and rejects every later one, including calls on a finished schema.
	 */
	protected void addChild0(String fieldName, IFaceted child) {
		// Fields can only be added before the schema type is set.
		if (fType != null) {
			throw new IllegalStateException("Can't add field to existing type " + getName());
		}
		super.addChild0(fieldName, child);
	}

	/**
	 * Unsupported. Facets may only be set when a schema is built.
	 */
	@Override
	public void setFacet(IFacet facet) {
		// Facets reach a schema only through the constructor's typeFacets argument, which is given
		// to the schema type, and through facets set on its fields while building.
		throw new UnsupportedOperationException("Facets may only be set when a complex object schema is created.");
	}

	@Override
	public boolean removeFacet(IFacet facet) {
		throw new UnsupportedOperationException("Facets may not be removed from a complex object schema.");
	}

	@Override
	public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
		throw new UnsupportedOperationException("Facets may not be removed from a complex object schema.");
	}

	@Override
	public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
		throw new UnsupportedOperationException("Facets may not be removed from a complex object schema.");
	}

	/**
     * Add fields to this schema, making this schema their parent.
     */
    private void addFields(Iterable<IComplexObjectField> fields) {
        // setFieldParent runs before addChild, so each field knows its owning schema by the time
        // it is registered. The builder's addField(IComplexObjectField) refuses fields whose
        // parent is already set.
        for (IComplexObjectField field : fields) {
        	field.setFieldParent(this);
            addChild(field);
        }
    }

    /**
     * Resolves the path against this schema, including supertype fields, and does nothing when no
     * field matches.
     */
    private void setFacet(IPath path, IFacet facet) {
        IComplexObjectField field = this.getField(path);
        if (field != null) {
            field.setFacet(facet);
        }
    }

	/**
	 * Each call creates a new builder; a builder can produce only one schema.
	 */
	public static SchemaBuilder create() {
		return new SchemaBuilder();
	}

	public final static class SchemaBuilder<B extends SchemaBuilder<B>> extends AbstractFacetBuilder<B> implements ITypeBuilder<B> {
		/**
		 * Maps each declared path to the field or type given for it. Interior paths created by
		 * deeper declarations may hold null until resolution derives a type from their children.
		 */
		private final PathTree<IComplexTyped> fUnresolvedPaths = new PathTree<>(); // unresolved nodes
		/**
		 * Holds facets flushed from the base builder's pending FIELD facets, keyed by the path of
		 * the field they were attached to. Resolution reads them when it turns paths into fields.
		 */
		private final PathTree<Collection<IFacet>> fFieldFacets = new PathTree<>(); // the map of field path to field facet
		private final Collection<ComplexObjectType> fCreatedTypes = new ArrayList<>(); // types (e.g., array element types, array types, and nested schemas) created while building this schema
		private ComplexObjectSchemaType fSupertype; // the supertype for this type, if any
		private String fName; // the name for this type, if any (may be null for anonymous types)
		private String fNamespaceName; // the namespace for this type, if any (may be null for anonymous types)
		private ComplexObjectNamespace fNamespace; // the namespace object for this type, if any (if null, it is derived from fNamespaceName when the type is built)
		private IPath fLastFieldPath; // the path of the last added field, until another field is added or the schema is built
		private PathSyntaxType fPathType = PathSyntaxType.NODEPATH; // path syntax type, defaults to NODEPATH
		/**
		 * Set by override() and cleared by next() after the following chained call. It relaxes the
		 * name, namespace, supertype and path-type conflict checks for that one call only.
		 */
		private boolean fOverride;
		/**
		 * Unlike fOverride, this stays set until overrideAll(false) is called, because next() does
		 * not clear it.
		 */
		private boolean fOverrideAll;
		private boolean fBuilt; // true if this builder has been built

        private SchemaBuilder() {
        }

        /**
         * Returns this directly rather than through next(), which would clear the flag before the
         * following call could use it.
         */
        public SchemaBuilder override() {
            this.fOverride = true;
            return this;
        }

        public SchemaBuilder overrideAll(boolean overrideAll) {
            this.fOverrideAll = overrideAll;
            return this;
        }

		public SchemaBuilder jpath() {
			this.fPathType = PathSyntaxType.JPATH;
			return this;
		}

		public SchemaBuilder xpath() {
			this.fPathType = PathSyntaxType.XPATH;
			return this;
		}

		public SchemaBuilder nodepath() {
			this.fPathType = PathSyntaxType.NODEPATH;
			return this;
		}

		/**
		 * Null is rejected because path(CharSequence) hands this syntax to Path.forPath for every
		 * string field path added afterwards. Paths added earlier keep the syntax they were parsed
		 * with.
		 */
		public SchemaBuilder pathSyntax(PathSyntaxType syntaxType) {
			if (syntaxType == null) {
				throw new IllegalArgumentException();
			}
			this.fPathType = syntaxType;
			return this;
		}

		public B withTypeName(String typeName) {
            // Index 0 of the parts is used as the namespace and index 1 as the type name. A
            // namespace part, when present, goes through the same mismatch check as
            // withNamespace(String). Example: with one namespace already set and no override, a
            // name qualified with another namespace throws IllegalStateException.
            String[] names = ComplexObjectType.getNameParts(typeName);
            if (names[1] != null && names[1].startsWith("$")) {
                throw new IllegalArgumentException(message() + ", Named types may not start with $: " + typeName);
            }
            if (names[0] != null) {
				setNamespace(names[0]);
			}
            setTypeName(names[1]);
            return next();
        }

        public B withAnonymousNamespace() {
            // The namespace is first registered by name through setNamespace(String), which
            // applies the mismatch check. fNamespace is then replaced with the newly created
            // object, so the builder keeps that exact instance rather than the result of the
            // lookup by name.
            ComplexObjectNamespace namespace = ComplexObjectNamespace.newAnonymousNamespace();
			setNamespace(namespace.getName());
			this.fNamespace = namespace;
			return next();
        }

        public B withNamespace(String namespaceName) {
			setNamespace(namespaceName);
            return next();
        }

        public B withNamespace(ComplexObjectNamespace namespace) {
			// This overload goes through setNamespace(ComplexObjectNamespace), which has no
			// mismatch check, so it replaces any namespace set earlier.
			setNamespace(namespace);
			this.fNamespace = namespace;
            return next();
        }

        public B withSupertype(String typeName) {
            // getTypeForName looks in the default namespace first and then in the builder's
            // working namespace. An unqualified supertype from a custom namespace therefore needs
            // that namespace set before this call.
            setSupertype(typeName, getTypeForName(typeName));
            return next();
        }

        public B withSupertype(ComplexObjectNamespace namespace, String typeName) {
			setSupertype(ComplexObjectType.qualifiedNameFor(namespace.getName(), typeName), namespace.getType(typeName));
			return next();
		}

		public B withSupertype(ComplexObjectSchemaType supertype) {
        	// A null supertype reaches setSupertype with placeholder text as its name and is
        	// rejected there as not found.
        	setSupertype(supertype == null ? "<null>" : supertype.getQualifiedName(), supertype);
			return next();
		}

		public SchemaBuilder addFields(Map<?,?> fields) {
        	// checkField flushes facets for the previous field and clears fLastFieldPath. Fields
        	// added from a map never become the last field, so addFieldAttribute and addChoice
        	// called right after this method throw.
        	checkField();
			for (Map.Entry<?,?> entry : fields.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					throw new NullPointerException(message() + ", path=" + entry.getKey() + ", type=" + entry.getValue());
				}
				IPath path;
				// Keys may be a path string parsed with the current syntax, an IPath, or a single
				// PathSegment wrapped as a one-segment path. Values may be an IComplexTyped or a
				// type name, which is resolved the same way as a supertype name.
				if (entry.getKey() instanceof CharSequence) {
					path = path((CharSequence)entry.getKey());
				} else if (entry.getKey() instanceof IPath) {
					path = (IPath)entry.getKey();
				} else if (entry.getKey() instanceof PathSegment) {
					path = Path.forSegments((PathSegment) entry.getKey());
				} else {
					throw new IllegalArgumentException(message() + ", Invalid field path class: " + entry.getKey().getClass());
				}
				IComplexTyped typed;
				if (entry.getValue() instanceof IComplexTyped) {
					typed = (IComplexTyped) entry.getValue();
				} else if (entry.getValue() instanceof CharSequence) {
					typed = getTypeForName((CharSequence) entry.getValue());
				} else {
					throw new IllegalArgumentException(message() + ", Invalid type class: " + entry.getValue().getClass());
				}
				// Only typed.getType() is stored, so a field given as a map value contributes its
				// type alone; its name and facets are not kept.
				internalAddField(path, typed.getType());
			}
			return next();
		}

        public SchemaBuilder addField(IPath fieldPath) {
            return addField(fieldPath, ComplexObjectNamespace.ANY);
        }

        public SchemaBuilder addField(IPath fieldPath, CharSequence fieldType) {
        	// The type name is looked up only in the default namespace. If it is not found there,
        	// the null type makes internalAddField throw ComplexObjectTypeNotFoundException.
        	return addField(fieldPath, ComplexObjectNamespace.getTypeForNameFromDefaultNamespace(fieldType.toString()));
		}

		public SchemaBuilder addField(IPath fieldPath, ComplexObjectNamespace fieldTypeNamespace, CharSequence fieldType) {
			return addField(fieldPath, fieldTypeNamespace.getType(fieldType.toString()));
		}

        public SchemaBuilder addField(IPath fieldPath, ComplexObjectType type) {
        	// Order matters here. checkField flushes pending facets to the previous field before
        	// fLastFieldPath moves to this one. next() then clears a one-shot override only after
        	// internalAddField has used it.
        	checkField();
			internalAddField(fieldPath, type);
			this.fLastFieldPath = fieldPath;
			return next();
		}

        public SchemaBuilder addField(CharSequence fieldPath) {
            return addField(path(fieldPath), ComplexObjectNamespace.ANY);
        }

        public SchemaBuilder addField(CharSequence fieldPath, CharSequence fieldType) {
            return addField(path(fieldPath), ComplexObjectNamespace.getTypeForNameFromDefaultNamespace(fieldType.toString()));
        }

        public SchemaBuilder addField(CharSequence fieldPath, ComplexObjectNamespace fieldTypeNamespace, CharSequence fieldType) {
            return addField(path(fieldPath), fieldTypeNamespace.getType(fieldType.toString()));
        }

        public SchemaBuilder addField(CharSequence fieldPath, ComplexObjectType type) {
            return addField(path(fieldPath), type);
        }

        public SchemaBuilder addField(IComplexObjectField field) {
        	// The field object itself is stored, so it keeps its name and facets, and the schema
        	// constructor later sets its parent. Its key must parse to a path that passes isLeaf()
        	// and whose leaf is not an index segment; otherwise ComplexObjectException is thrown.
        	if (field.getFieldParent() != null) {
        		throw new IllegalStateException(message() + ", Field \"" + field.getName() + "\" already has a parent.");
        	}
            checkField();
            IPath path = Path.forPath(field.key());
            PathSegment key = path.leafSegment();
            if (key == null || !path.isLeaf() || key.segmentKind() == PathSegment.SegmentKind.INDEX) {
                throw new ComplexObjectException(message() + ", Invalid field name: " + path);
            }
			internalAddField(path, field);
			this.fLastFieldPath = path;
            return next();
        }

		@Override
		public B addTypeAttribute(IFacet facet) {
			return super.addTypeAttribute(facet);
		}

		public B addTypeAttribute(String facetName, String facetValue) {
			// Only the pending TYPE facets are searched. If a SimpleMapFacet is among them, the
			// attribute is merged into it instead of adding a second map facet. Example:
			// addTypeAttribute(a, 1) followed by addTypeAttribute(b, 2) leaves one map facet
			// holding both.
			Map<Class<?>, IFacet> facets = getFacets(FacetTargetKind.TYPE);
			if (facets.get(SimpleMapFacet.class) == null) {
				return super.addTypeAttribute(createNewMapFacet(facetName, facetValue));
			}
			SimpleMapFacet existingTypeFacet = (SimpleMapFacet) facets.get(SimpleMapFacet.class);
			existingTypeFacet.addAttribute(facetName, facetValue);
			return next();
		}

		@Override
		public B addFieldAttribute(IFacet facet) {
			// Generic facets stay pending in the base builder until checkField or build moves them
			// under fLastFieldPath.
			requireField();
			return super.addFieldAttribute(facet);
		}

		public B addFieldAttribute(com.draritra.cobject.facet.SimpleMapFacet facet) {
			requireField();
			// The facet is flushed at once, so later string attributes for the same field find it
			// in fFieldFacets and merge into it.
			B builder = super.addFieldAttribute(facet);
			putAddedFieldFacets();
			return builder;
		}

		public B addFieldAttribute(String facetName, String facetValue) {
			requireField();
			// After the first attribute, values go into the SimpleMapFacet stored for this path.
			Collection<IFacet> existingFieldFacets = fFieldFacets.get(this.fLastFieldPath);
			SimpleMapFacet existingFieldFacet = (SimpleMapFacet) getFacet(existingFieldFacets, SimpleMapFacet.class);
			if (existingFieldFacet == null) {
				super.addFieldAttribute(createNewMapFacet(facetName, facetValue));
				putAddedFieldFacets();
			} else {
				existingFieldFacet.addAttribute(facetName, facetValue);
			}
			return next();
		}

		private static SimpleMapFacet createNewMapFacet(String facetName, String facetValue) {
			SimpleMapFacet facet = new SimpleMapFacet();
			facet.addAttribute(facetName, facetValue);
			return facet;
		}

		/**
		 * Returns the first facet of the given class. It returns null when the path has no stored
		 * facets or none of them match. The cast assumes any matching facet is serializable.
		 */
		private ISerializableFacet getFacet(Collection<IFacet> existingFieldFacets, Class clazz) {
			if (existingFieldFacets != null) {
				for (IFacet facet : existingFieldFacets) {
					if (clazz.isInstance(facet)) {
						return (ISerializableFacet) facet;
					}
				}
			}
			return null;
		}

		public B addChoice(String choice, String value) {
			return addChoice0(choice, value);
		}

		public B addChoice(String choice, ComplexObjectSchema value) {
			return addChoice0(choice, value);
		}

		/**
		 * A choice facet is created for the current field on its first choice and flushed at once.
		 * Later choices for the same field are added to that facet.
		 */
		private B addChoice0(String choice, Object value) {
			requireField();
			Collection<IFacet> existingFieldFacets = fFieldFacets.get(String.valueOf(this.fLastFieldPath));
			SimpleChoiceFacet existingChoiceFacet =
					(SimpleChoiceFacet) getFacet(existingFieldFacets, SimpleChoiceFacet.class);
			if (existingChoiceFacet == null) {
				SimpleChoiceFacet simpleChoiceFacet = new SimpleChoiceFacet();
				if (value instanceof String) {
					simpleChoiceFacet.addChoice(choice, (String) value);
				} else if (value instanceof IComplexObjectSchema) {
					simpleChoiceFacet.addChoice(choice, (IComplexObjectSchema) value);
				}
				B builder = super.addFieldAttribute(simpleChoiceFacet);
				putAddedFieldFacets();
				return builder;
			} else {
				if (value instanceof String) {
					existingChoiceFacet.addChoice(choice, (String) value);
				} else if (value instanceof IComplexObjectSchema) {
					existingChoiceFacet.addChoice(choice, (IComplexObjectSchema) value);
				}
			}
			return next();
		}

		public ComplexObjectSchema build() {
        	if (this.fBuilt) {
        		throw new IllegalStateException(message()); // builder should not be used after the schema and its types are built
			}
			// Flushes facets for the last added field so they are in fFieldFacets before
			// resolution looks them up by path.
			checkField();
			// With no namespace chosen, a fresh anonymous namespace is used; with only a name, the
			// namespace is looked up by that name. It must be settled here because resolution
			// names its anonymous schemas and lists in it.
			if (this.fNamespace == null) {
				this.fNamespace = this.fNamespaceName == null ?
				                  ComplexObjectNamespace.newAnonymousNamespace() :
				                  ComplexObjectNamespace.get(this.fNamespaceName);
			}
			// Resolution folds the whole path tree into top-level fields, creating nested schema
			// and list types along the way.
			Collection<IComplexObjectField> fields = resolveUnresolvedPaths(Path.EMPTY_PATH, this.fUnresolvedPaths);
        	// Remaining TYPE facets are taken out of the base builder and handed to the schema
        	// type. Without a supertype, OBJECT is used.
        	ComplexObjectSchema schema = new ComplexObjectSchema(
        			this.fNamespace,
        			this.fName,
        			this.fSupertype == null ? ComplexObjectNamespace.OBJECT : this.fSupertype,
					fields,
					removeFacets(FacetTargetKind.TYPE)
			);
			// fBuilt is set only after the schema is constructed, so an exception thrown above
			// leaves it false.
			this.fBuilt = true;
			return schema;
		}

/* ---------------------------------------------------------------  Internal Implementation       ---------------------------------------------------------------- */

		@Override
		protected B next() {
			// Every chained call that returns through next() ends a one-shot override.
			this.fOverride = false;
			return super.next();
		}

		/**
         * Add a field to the builder.
         *
         * @param fieldPath the path of the field
         * @param typed the typed value providing the field type
		 */
		private void internalAddField(IPath fieldPath, IComplexTyped typed) {
            // Rejects a missing type, an empty path, and a path whose first segment is an array
            // index, because top-level entries must be named fields.
            if (typed == null || typed.getType() == null) {
            	throw new ComplexObjectTypeNotFoundException(this.message() + ", null type for path: " + fieldPath);
            }
            if (fieldPath == null || fieldPath.pathLength() < 1) {
				throw new InvalidPathException(message() + ": " + fieldPath);
			}
            if (fieldPath.rootSegment().segmentKind() == PathSegment.SegmentKind.INDEX) {
                throw new IllegalArgumentException(message() + ", Complex object path cannot start with array index: " + fieldPath);
            }
            ComplexObjectType type = typed.getType();
            // Merge rule for a path declared more than once. An empty slot, an active override, or
            // a new type assignable from a stored non-field value each take the new value. A
            // stored value whose type can hold the new type is kept; anything else throws.
            // Example: a path given T, then S where S is assignable from T, ends as S. If S is
            // given first, a later T leaves S in place.
            this.fUnresolvedPaths.compute(fieldPath, (k,v) -> {
            	if (v == null || overriding() || type.isAssignableFrom(v) && !(v instanceof IComplexObjectField)) {
					// ok, not overriding a field or an array, or redefining an array
					return typed;
				}
            	if (v.getType().isAssignableFrom(type)) {
            		// ok, non-leaf (redefine or sub-path where required to be compatible with existing type)
					return v;
				}
            	// Reports the stored type and the new type with the full path, then throws
            	// IllegalStateException.
            	incompatibleTypes(Path.EMPTY_PATH, fieldPath, v.getType(), type);
				return v; // unreachable
			});
        }

        private IPath path(CharSequence path) {
        	return Path.forPath(this.fPathType, path);
        }

        private void setNamespace(ComplexObjectNamespace namespace) {
			this.fNamespace = namespace;
        	this.fNamespaceName = namespace.getName();
		}

		private void setNamespace(String name) {
			// A different name throws when one is already set and no override is active. Setting
			// the first name, or the same name again, is allowed. The namespace object is then
			// looked up by name, replacing any object set earlier.
			if (!Objects.equals(name, this.fNamespaceName) && this.fNamespaceName != null && !overriding()) {
				throw new IllegalStateException(message() + ", namespace mismatch: current=" + this.fNamespaceName + ", new=" + name);
			}
			this.fNamespace = ComplexObjectNamespace.get(name);
			this.fNamespaceName = name;
		}

        private void setTypeName(String name) {
			// Same rule as for the namespace: a second, different type name needs an override.
			if (!Objects.equals(name, this.fName) && this.fName != null && !overriding()) {
				throw new IllegalStateException(message() + ", type name mismatch: current=" + this.fName + ", new=" + name);
			}
			this.fName = name;
		}

		private void setSupertype(String name, ComplexObjectType supertype) {
        	if (supertype == null) {
				throw new ComplexObjectTypeNotFoundException(message(), name);
			}
			if (!(supertype instanceof ComplexObjectSchemaType)) {
				throw new ComplexObjectException(message() + ", not a schema type; supertype=" + name);
			}
			// Uses an identity comparison, so an equal but distinct supertype instance also counts
			// as a mismatch.
			if (supertype != this.fSupertype && this.fSupertype != null && !overriding()) {
				throw new IllegalStateException(message() + ", supertype mismatch: current=" + this.fSupertype + ", new=" + supertype);
			}
			this.fSupertype = (ComplexObjectSchemaType) supertype;
		}

		private ComplexObjectType getTypeForName(CharSequence typeName) {
			// Default-namespace types take precedence over types of the same name in the working
			// namespace.
			if(typeName == null || typeName.length() == 0) {
				throw new IllegalArgumentException(message() + ", null or empty type name");
			}
			String typeString = typeName.toString();
			ComplexObjectType type = ComplexObjectNamespace.getTypeForNameFromDefaultNamespace(typeString);
			if (type != null) {
				return type;
			}
			type = getWorkingNamespace().getType(typeString);
			if (type == null) {
				throw new ComplexObjectTypeNotFoundException(this.message(), ": " + typeString);
			}
			return type;
		}

		private boolean overriding() {
			return this.fOverride || this.fOverrideAll;
		}

		/**
		 * Closes the current field: its pending facets are flushed, and field attribute calls fail
		 * until another single field is added.
		 */
		private void checkField() {
			if (this.fLastFieldPath != null) {
				putAddedFieldFacets();
				this.fLastFieldPath = null;
			}
		}

		private void putAddedFieldFacets() {
			Collection<IFacet> facets = removeFacets(FacetTargetKind.FIELD);
			if (!facets.isEmpty()) {
				// Facets accumulate per path, so declaring the same path twice keeps the facets
				// from both declarations.
				this.fFieldFacets.computeIfAbsent(this.fLastFieldPath, k -> new ArrayList<>()).addAll(facets);
			}
		}

		private void requireField() {
			if (this.fLastFieldPath == null) {
				throw new IllegalStateException(message() + ", no field defined");
			}
		}

		private ComplexObjectNamespace getWorkingNamespace() {
			return this.fNamespace != null ? this.fNamespace : ComplexObjectNamespace.get(this.fNamespaceName);
		}

		private String message() {
			// Used as the prefix of builder error messages so that each failure names the type
			// being built.
			return "Building schema type: " + ComplexObjectType.qualifiedNameFor(this.fNamespaceName, this.fName);
		}

        /* ------------------------------------- Path resolution logic ---------------------------------- */

        private Collection<IComplexObjectField> resolveUnresolvedPaths(IPath basePath, PathTree<IComplexTyped> unresolvedPaths) {
            // resolvedUnresolved tracks paths already consumed. A path reached both in its
            // parent's child scan and in the outer iteration is therefore processed only once.
            Set<IPath> resolvedUnresolved = SncCollections.newHashSet(unresolvedPaths.size());
            // Resolve unresolved path on a first pass
            PathTree<IComplexTyped> resolvedPaths = new PathTree<>();
            PathTree.PathIterator<Map.Entry<IPath,IComplexTyped>> unresolvedIter = unresolvedPaths.entrySet().iterator();
            unresolvedIter.setReturnAllPaths(); // include interior paths, not only leaves
            while (unresolvedIter.hasNext()) {
                final Map.Entry<IPath,IComplexTyped> e = unresolvedIter.next();
                final IPath eKey = e.getKey();
                // The empty root path ends the walk. Children must already be in resolvedPaths
                // when their parent is reached, because a parent's type is built from its resolved
                // subtree.
                if (eKey.pathLength() == 0) {
                    // stop at the root entry
                    break;
                }
                if (resolvedUnresolved.contains(eKey)) {
                    // path was already resolved while processing another entry
                    continue;
                }
                IComplexTyped eValue = e.getValue();
                // A declared field is taken whole, with any facets stored for its path. Paths
                // beneath it are not expanded, so the field's own type stays as given.
                if (eValue instanceof IComplexObjectField) {
                	// if type is a field, apply the field facets to it
					Collection<IFacet> facets = this.fFieldFacets.get(eKey); // get the field facets for the field
					if (facets != null) {
						for (IFacet facet : facets) {
							((IComplexObjectField) eValue).setFacet(facet);
						}
					}
                    resolvedPaths.put(eKey, eValue);
                    resolvedUnresolved.add(eKey);
                    // do not descend into children of a field -> type may be defined but no fields
                    continue;
                }
                // These are the entries already resolved under this path. Clearing this subtree
                // below is what removes the child entries before this path's combined entry is
                // stored.
                PathTree<IComplexTyped> resolvedSubtree = resolvedPaths.getSubtree(eKey);
                boolean hasIndex = false;
                boolean hasNonIndex = false;
                // Scans the unresolved direct children, which must be either all array indexes or
                // all names. Example: an index child and a named child under the same path make
                // this scan throw ComplexObjectException.
                PathTree.PathIterator<Map.Entry<IPath, IComplexTyped>> unresolvedSubtreeIterator = unresolvedPaths.immediateChildren(eKey).iterator();
                unresolvedSubtreeIterator.setRootedPaths(false); 
                while (unresolvedSubtreeIterator.hasNext()) { // Iterate over non-resolved children
                    final Map.Entry<IPath, IComplexTyped> se = unresolvedSubtreeIterator.next();
                    final IPath seKey = se.getKey();
                    if (resolvedUnresolved.contains(seKey)) {
                        // path was already resolved while processing another entry
                        continue;
                    }
                    final PathSegment segment = seKey.leafSegment();
                    if (segment.segmentKind() == PathSegment.SegmentKind.INDEX) {
                        hasIndex = true;
                    } else {
                        hasNonIndex = true;
                    }
                    if (hasIndex && hasNonIndex) {
                        throw new ComplexObjectException(message() + ", can't have both index and non-index path children: path=" + seKey);
                    }
                    final IComplexTyped seValue = se.getValue();
                    // Field children and bound types are copied to resolvedPaths as they are.
                    // Unbound interior children are left for their own turn in the outer loop.
                    if (seValue instanceof IComplexObjectField) {
                        resolvedPaths.put(seKey, seValue);
                        resolvedUnresolved.add(seKey); // binding is resolved, any children of it are skipped below,
                        continue;
                    }
                    if (seValue != null) {
                        // bound interior entry: resolve it directly
                        resolvedPaths.put(seKey, seValue);
                        resolvedUnresolved.add(seKey);
                    }
                    // Re-reads the subtree after a child has been copied in, since the view taken
                    // before the scan may have been null or empty.
                    if (resolvedSubtree == null || resolvedSubtree.isEmpty()) {
                        // just resolved a child, resolve sub-paths next iteration
                        resolvedSubtree = resolvedPaths.getSubtree(eKey);
                    }
                }
                // An interior path with no declared type borrows the value of its only resolved
                // child. With several children, eValue stays null and the type is built from the
                // children below. With no children, the path cannot be typed and building fails.
                if (eValue == null) {
					PathTree<IComplexTyped> resolved = resolvedPaths.getSubtree(eKey);
					if (resolved == null || resolved.isEmpty()) {
						throw new IllegalStateException(this.message());
					} else if (resolved.size() == 1) {
						eValue = resolved.entrySet().iterator().next().getValue();
					}
					resolved.discard();
				}
                // Operator precedence makes this hasIndex || (no named children and this path
                // itself ends in an index). A path with index children becomes a list, and so does
                // an index path with nothing named under it.
                if (hasIndex || !hasNonIndex && eKey.leafSegment().segmentKind() == PathSegment.SegmentKind.INDEX) {
                	// If indexes, arrays exist or this is a remapped array.
                	Collection<IFacet> facets = this.fFieldFacets.get(eKey); // get the field facets for the array field
					if (facets != null) {
						// Facets declared for an element path are also stored under the path one
						// level up, so they follow the list up to the field that will hold it.
						this.fFieldFacets.put(eKey.parentPath(), facets); // copy the facets to the parent path
					}
					ComplexObjectType type;
                	if (resolvedSubtree == null) {
						type = eValue.getType();
					} else if (resolvedSubtree.size() >= 1) {
						type = createAnonymousSchemaType(eKey, resolvedSubtree.immediateChildren());
					} else if (resolvedSubtree.size() == 1 && eValue instanceof IComplexObjectField) {
						IComplexTyped value = eValue;
						Map.Entry<IPath, IComplexTyped> entry = new Map.Entry<IPath, IComplexTyped>() {
							@Override
							public IPath getKey() {
								return eKey.childPath(((IComplexObjectField)value).getName());
							}
							@Override
							public IComplexTyped getValue() {
								return value;
							}
							@Override
							public IComplexTyped setValue(IComplexTyped value) {
								throw new UnsupportedOperationException(SchemaBuilder.this.message());
							}
						};
						type = createAnonymousSchemaType(eKey, Collections.singleton(entry));
					} else {
						if (eValue != null) {
							type = eValue.getType();
						} else {
							throw new IllegalStateException(this.message());
						}
					}
                    // a field or non-indexed object used as an array element. General case -- single unbounded array for any array level where there are multiple
                    // possible indexes (e.g. a[0].b and a[1].b).
                    ComplexObjectCollectionType collectionType = new ComplexObjectCollectionType(
                    		fNamespace,
							fNamespace.nextAnonymousCollectionTypeName(type),
							ComplexObjectNamespace.LIST,
							type,
							null
					);
                    // Each generated list type is recorded with the other types this build
                    // creates. Its name comes from the namespace's anonymous collection naming for
                    // the element type.
                    fCreatedTypes.add(collectionType);
                    if (resolvedSubtree != null) {
                    	resolvedSubtree.clear();
                    }
        			// The list replaces the cleared children at this path. The enclosing path's
        			// step, or the final loop, later wraps it as a named field.
        			resolvedPaths.put(eKey, collectionType);
                } else {
                    // Object without index segment: object type definition
                    // This would include two special cases of an object type definition when a type has both array and non-array subfields
                    // those are only possible if there is only one array contained within the object type.
            		Iterable<IFacet> facets = this.fFieldFacets.get(eKey);
            		// With no resolved children, the declared field is kept, or a new field named
            		// after the leaf segment is made from the path's type and facets.
            		if (resolvedSubtree == null || resolvedSubtree.isEmpty()) {
            			resolvedPaths.put(eKey, eValue instanceof IComplexObjectField ? (IComplexObjectField) eValue : ComplexObjectField.newField(eKey.leafSegmentName(), eValue.getType(), facets));
					} else {
            			// With one child, a list child becomes this path's field type directly, so
            			// a named path over indexed entries yields a single list-typed field. Any
            			// other single child is wrapped in an anonymous one-field schema.
            			if (resolvedSubtree.size() == 1) {
            				Map.Entry<IPath, IComplexTyped> typedEntry = resolvedSubtree.entrySet().iterator().next();
            				IComplexTyped typed = typedEntry.getValue();
            				if (typed instanceof ComplexObjectCollectionType) {
            					// Field / unnamed array. Just need to set array declared type to an anonymous array type and put into resolved paths
            					typed = ComplexObjectField.newField(eKey.leafSegmentName(), typed.getType(), facets);
							} else {
            					// repeated object with one child array. Create a box type (a schema with a list field as its child)
            					typed = createAnonymousSchemaType(eKey, Collections.singleton(typedEntry));
							}
            				resolvedSubtree.clear();
            				resolvedPaths.put(eKey, typed);
						} else {
            				// Several children become the fields of an anonymous schema, and this
            				// path becomes a field of that schema type carrying its own facets.
            				ComplexObjectSchemaType type = createAnonymousSchemaType(eKey, resolvedSubtree.immediateChildren());
							resolvedSubtree.clear();
            				resolvedPaths.put(
            						eKey,
									ComplexObjectField.newField(
											eKey.leafSegmentName(),
											type,
											facets
									)
							);
						}
					}
				}
                // Marked after processing so a later scan by the parent skips this path instead of
                // re-adding its unresolved value.
                resolvedUnresolved.add(eKey);
                if (resolvedSubtree != null) {
					resolvedSubtree.discard();
				}
            }

            // Only top-level paths should remain here; anything deeper means a child was not
            // folded into its parent, and building fails. Non-field values are wrapped as fields
            // named by their single segment, with that path's facets.
            List<IComplexObjectField> fields = new ArrayList<>(resolvedPaths.size());
            for (Map.Entry<IPath, IComplexTyped> entry : resolvedPaths.entrySet()) {
				IPath key = entry.getKey();
				Collection<IFacet> facets = fFieldFacets.containsKey(key) ? this.fFieldFacets.get(key) : null;
				if (key.pathLength() > 1) {
					throw new IllegalStateException(message());
				}
				IComplexTyped value = entry.getValue();
				if (value instanceof IComplexObjectField) {
					fields.add((IComplexObjectField) value);
				} else {
					fields.add(ComplexObjectField.newField(key.leafSegmentName(), value.getType(), facets));
				}

            }
            return fields;
        }

        private ComplexObjectSchemaType createAnonymousSchemaType(IPath basePath,
                Set<Map.Entry<IPath,IComplexTyped>> fieldSpecs) {
        	PathSegment nameSegment = null;
        	IPath p = basePath;
        	// Walks up past index segments to the nearest named segment, which is used to name the
        	// anonymous type. Example: a path made of items followed by two index segments is
        	// named after items.
        	while ((nameSegment == null || nameSegment.segmentKind() == PathSegment.SegmentKind.INDEX) && p.pathLength() > 0) {
        		nameSegment = p.leafSegment();
        		p = p.parentPath();
			}
        	if (nameSegment == null || nameSegment.segmentKind() == PathSegment.SegmentKind.INDEX) {
        		throw new IllegalStateException(message() + ", unexpected encounter of unnamed collection: path=" + basePath);
			}
        	// Each spec becomes a field named by its path's last segment. A supplied field must
        	// already carry that name, otherwise the mismatch throws.
        	List<IComplexObjectField> fields = new ArrayList<>(fieldSpecs.size());
            for (Map.Entry<IPath, IComplexTyped> fieldSpec : fieldSpecs) {
				Iterable<IFacet> facet = this.fFieldFacets.get(fieldSpec.getKey());
            	PathSegment fieldNameSegment = fieldSpec.getKey().leafSegment();
				if (fieldNameSegment == null || nameSegment.segmentKind() == PathSegment.SegmentKind.INDEX) {
					throw new IllegalStateException(message() + ", unexpected encounter of unnamed collection: path=" + fieldSpec.getKey());
				}
            	if (fieldSpec.getValue() instanceof IComplexObjectField) {
					IComplexObjectField field = (IComplexObjectField)fieldSpec.getValue();
					if (!field.getName().equals(fieldNameSegment.segmentName())) {
						throw new IllegalStateException(message() + ", field name mismatch, expected: " + fieldNameSegment.segmentName() + ", actual: " + field.getName());
					}
					fields.add(field);
				} else {
					fields.add(ComplexObjectField.newField(fieldNameSegment.segmentName(), fieldSpec.getValue().getType(), facet));
				}
			}
            // The three-argument constructor gives the anonymous schema OBJECT as supertype and no
            // type facets, and it sets this schema as the parent of each field during
            // construction.
            ComplexObjectSchemaType schemaType = new ComplexObjectSchema(
            		this.fNamespace,
					this.fNamespace.nextAnonymousTypeName(nameSegment.segmentName()),
					fields
			).getType();
            fCreatedTypes.add(schemaType);
            return schemaType;
        }

		/**
		 * Always throws. Because it is declared void, a lambda that calls it must still return a
		 * value afterwards.
		 */
		private void incompatibleTypes(IPath basePath, IPath childPath, ComplexObjectType foundType, ComplexObjectType requiredType) {
			throw new IllegalStateException(message() + ", Incompatible path types for " + basePath.childPath(childPath) + ", found " + foundType + ", expected " + requiredType);
		}
	}
}
