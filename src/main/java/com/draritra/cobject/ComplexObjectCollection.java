package com.draritra.cobject;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.transform.cobject.ComplexObjectStructureGenerator;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.ITypeFacetClass;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.IComplexAnyValue;
import com.draritra.cobject.impl.NullComplexValue;
import com.draritra.cobject.path.XPathNode;
import com.draritra.cobject.serializer.CollectionSerializerResult;
import com.draritra.cobject.serializer.ComplexObjectSerializer;
import com.draritra.cobject.serializer.SerializerResult;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection mimicking class based on ComplexObject.
 * <p>
 * It has attributes, name and namespace, attribute values and elements supporting
 * full serialization and attribute inheritance as defined for Complex Object
 * serialization.
 */
public class ComplexObjectCollection {

    // internal field name prefix to place this class in the ComplexObject
    static final String FIELD_NAME_PREFIX = "$";

    // internal field name to place this class in the ComplexObject
    static final String FIELD_NAME = FIELD_NAME_PREFIX + "COCollectionField";

    // internal ComplexObject backing up this class
    private final ComplexObject fInternalObject;

    /**
     * Private so that instances come only from the builder, deserialization or a persisted schema.
     * The wrapped object must hold the FIELD_NAME list field, because every accessor reads it.
     */
    private ComplexObjectCollection(ComplexObject co) {
        fInternalObject = co;
    }

    /**
     * Factory method to create ComplexObjectCollection.
     * @param elementType the element type of the array
     * @return builder that creates Complex objectCollection instances
     */
    public static CollectionBuilder create(ComplexObjectType elementType) {
        return new CollectionBuilder(elementType);
    }

    /**
     * Constructs a new collection of the provided type
     * @param collectionType the type of the collection
     * @return a newly created collection of the given type
     */
    public static ComplexObjectCollection createFromCollectionType (ComplexObjectCollectionType collectionType) {
        // The default facet is passed only when present. A null is dropped by
        // addTypeAttribute(IFacet), since null is not an ITypeFacetClass. No other facet of
        // collectionType is carried over.
        return ComplexObjectCollection.create(collectionType.getElementType())
                                      .withName(collectionType.getTypeName())
                                      .withNamespace(collectionType.getNamespace())
                                      .addTypeAttribute(collectionType.getDefaultFacet().isPresent() ? collectionType.getDefaultFacet().get() : null)
                                      .build();
    }

    /**
     * @return collection's name, null if not specified
     */
    public String getName() { return fInternalObject.getSchema().getType().getName(); }

    /**
     * @return true if collection's name was not specified
     */
    public boolean isAnonymous() { return fInternalObject.getSchema().getType().isAnonymous(); }

    /**
     * @return collection's element type
     */
    public ComplexObjectType getElementType() {
        // Reads back the field that build() declares, and casts its type to a collection type to
        // reach the element type.
        return ((ComplexObjectCollectionType) fInternalObject.getSchema().getFieldType(FIELD_NAME))
                .getElementType();
    }

    /**
     * @return collection's namespace
     */
    public ComplexObjectNamespace getNamespace() {
        return fInternalObject.getType().getNamespace();
    }


    /**
     * Sets a value at the given index
     * @param index the index where the value must be set
     * @param value value
     */
    public void setValue(int index, Object value) {
        // Writes under the path FIELD_NAME[index], so index 2 goes to "$COCollectionField[2]".
        fInternalObject.setRawValue(getFieldPath(index), value);
    }

    /**
     * Retrieves a value already set at the given index
     * @param index the index of the value
     * @return the value
     */
    public IComplexAnyValue getValue(int index) {
        return fInternalObject.getValue(getFieldPath(index));
    }

    /**
     * Returns the value of attribute with the name specified by the argument
     * @param name attribute name
     * @return attribute value or empty if it is not set
     */
    public Optional<String> getDefaultTypeFacetAttribute(String name) {
        return fInternalObject.getType().getDefaultFacetAttribute(name);
    }

    /**
     * Returns the default facet
     * @return the default type facet
     */
    public Optional<SimpleMapFacet> getDefaultTypeFacet () {
        return fInternalObject.getType().getDefaultFacet();
    }

    /**
     * Retrieves the length of the array
     * @return number of elements in the array
     */
    public int size() {
        // A list field with no values set comes back as NullComplexValue rather than null, so an
        // empty collection reports 0.
        IComplexAnyValue value = fInternalObject.getValue(FIELD_NAME);
        return (value instanceof NullComplexValue) ? 0 : value.asList().size();
    }

    private IPath getFieldPath(int index) {
        // Builds a path such as "$COCollectionField[3]" for index 3. The index is not
        // range-checked here, and a negative value is passed through as is.
        return Path.forPath(FIELD_NAME + '[' + index + ']');
    }

    /**
     * Serializes this collection to a json
     * @return the json
     * @throws IOException in case of serialization errors
     */
    public CollectionSerializerResult serialize() throws IOException {
        SerializerResult serializationResult = ComplexObjectSerializer.serialize(fInternalObject);
        return new CollectionSerializerResult(serializationResult, this);
    }

    /**
     * Deserializes from a given json
     * @param json the json string
     * @return deserialization result with collection instance included
     * @throws IOException in case of deserialization errors
     */
    public static CollectionSerializerResult deserialize(String json)
            throws IOException {
        SerializerResult deserializationResult = ComplexObjectSerializer.deserialize(json);
        return new CollectionSerializerResult(deserializationResult,
                                              new ComplexObjectCollection(deserializationResult.getComplexObject()));
    }

    /**
     * Serializes this collection type into a string in persisted form of type schema string
     * @return persisted form string of this type schema
     */
    public String toPersistedForm() throws IOException {
        // Only the schema is written, so element values are not part of the persisted form.
        return ComplexObjectSerializer.schemaToJson(fInternalObject.getSchema());
    }

    /**
     * Creates a complex object collection from the given persisted schema string
     * @param persistedString the persisted string that is used to create the schema
     * @return the resultant complex object collection
     */
    public static ComplexObjectCollection fromPersistedForm(String persistedString)  throws IOException {
        // The collection is rebuilt from the schema's type alone and holds no element values.
        return new ComplexObjectCollection(
                        new ComplexObject(ComplexObjectSerializer
                                            .schemaFromJson(persistedString)
                                            .getType()));
    }

    /**
     * Returns the Collections's data dynamic structure as a Map(String, Object) structure.
     */
    public Map<String, Object> getStructureAsJpathMap() {
        return ComplexObjectStructureGenerator.getStructureAsJpathMap(fInternalObject);
    }

    /**
     * Returns the Collections's data dynamic structure as a Map(String, XPathNode) structure.
     */
    public Map<String, XPathNode> getStructureAsXpathMap() {
        return ComplexObjectStructureGenerator.getStructureAsXpathMap(fInternalObject);
    }

    /**
     * Dumps this collection to json without its schema.
     * @return serialization result holding the collection's data json
     */
    public CollectionSerializerResult toDataJson() throws IOException {
        // The internal data json is an object keyed by FIELD_NAME. Only that array is returned, so
        // {"$COCollectionField":[1,2]} yields [1,2].
        SerializerResult intermediateResult = fInternalObject.toDataJson();
        try {
            // extract the collection array from the internal object's data json
            JSONObject internalObjectDataJson = new JSONObject(intermediateResult.getJson());
            return new CollectionSerializerResult(
                        this,
                        intermediateResult.getUnknownNodes(),
                        intermediateResult.getUnknownTypes(),
                        internalObjectDataJson.getJSONArray(FIELD_NAME).toString());
        }
        catch (JSONException jsonException) {
            // JSON parsing errors, or a FIELD_NAME key that is missing or not an array, surface as
            // IOException, as in serialize().
            throw new IOException(jsonException);
        }
    }

    /**
     * Collects the name, namespace and one type facet, then turns them into a single-field schema.
     * The name and namespace may stay null.
     */
    public static final class CollectionBuilder {

        private final ComplexObjectType fElementType;
        private String fName;
        private ComplexObjectNamespace fNamespace;
        private IFacet fTypeFacet;

        CollectionBuilder(ComplexObjectType elementType) {
            fElementType = elementType;
        }

        /**
         * Specifies collection's name
         *
         * @param name the name
         * @return builder
         */
        public CollectionBuilder withName(String name) {
            fName = name;
            return this;
        }

        /**
         * Specifies collection's namespace
         *
         * @param namespace the namespace
         * @return builder
         */
        public CollectionBuilder withNamespace(ComplexObjectNamespace namespace) {
            fNamespace = namespace;
            return this;
        }

        /**
         * Specifies collection's namespace
         *
         * @param namespaceName the name of the namespace
         * @return builder
         */
        public CollectionBuilder withNamespace(String namespaceName) {
            // A null name leaves the namespace unset, so build() falls back to a fresh anonymous
            // namespace.
            this.fNamespace = namespaceName == null ? null : ComplexObjectNamespace.get(namespaceName);
            return this;
        }

        /**
         * Sets the type facet of the collection if it is a type facet
         *
         * @param f the facet
         * @return builder
         */
        public CollectionBuilder addTypeAttribute(IFacet f) {
            // Null and non-type facets are ignored without error. A later accepted facet replaces
            // the earlier one.
            if ((f instanceof ITypeFacetClass)) fTypeFacet = f;
            return this;
        }

        /**
         * Adds an attribute to collection
         *
         * @param attributeName  the name of the attribute
         * @param attributeValue value of the attribute
         * @return builder
         */
        public CollectionBuilder addTypeAttribute(String attributeName, String attributeValue) {
            // A facet that is not a SimpleMapFacet is replaced by a new map facet, discarding the
            // facet set through the other overload. Repeated calls add attributes to the same map
            // facet.
            if (this.fTypeFacet == null | !(this.fTypeFacet instanceof SimpleMapFacet)) {
                fTypeFacet = new SimpleMapFacet();
            }
            ((SimpleMapFacet) fTypeFacet).addAttribute(attributeName, attributeValue);
            return this;
        }

        /**
         * Build an instance of this collection
         *
         * @return newly built collection instance
         */
        public ComplexObjectCollection build() {
            ComplexObjectSchema.SchemaBuilder builder = ComplexObjectSchema.create();
            // The type facet is optional. Without one, the schema gets no type attribute.
            if (fTypeFacet != null) builder.addTypeAttribute(fTypeFacet);
            // The object name and the type name are both fName, which is null for an anonymous
            // collection.
            ComplexObject co = new ComplexObject(fName,
                    builder
                            .withTypeName(fName)
                            .withNamespace(fNamespace == null ? ComplexObjectNamespace.newAnonymousNamespace() : fNamespace)
                            .addField(FIELD_NAME + "[*]", fElementType)
                            // add up-shift level to the schema field
                            .addFieldAttribute("up-shift-collection-level", "true")
                            .build()
                            .getType());
            return new ComplexObjectCollection(co);
        }

    }
}
