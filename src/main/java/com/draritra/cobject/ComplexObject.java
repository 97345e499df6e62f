/*
 * A schema-typed tree of named field values that can be read and written by dotted paths. Public
 * get/set methods turn a path into PathSegments and hand an iterator to package-private
 * getValue(Iterator, boolean) or setValue(Iterator, Object, boolean). Those methods consume one
 * segment per level and recurse into nested ComplexObjects, ComplexValueLists or plain Lists of
 * ComplexObjects until the last segment is read or written here. All field values live in the
 * inherited children map, keyed by segment name. Whether collection fields hold a plain List or a
 * ComplexValueList depends on a marker field in the schema.
 */
package com.draritra.cobject;

import com.glide.collections.SncCollections;
import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.path.PathTree;
import com.glide.transform.cobject.ComplexObjectStructureGenerator;
import com.draritra.cobject.datamap.ComplexObjectDataValue;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.FacetedParent;
import com.draritra.cobject.impl.IComplexAnyValue;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.impl.NullComplexObjectFieldValue;
import com.draritra.cobject.path.ComplexObjectPathResolver;
import com.draritra.cobject.path.XPathNode;
import com.draritra.cobject.serializer.ComplexObjectSerializer;
import com.draritra.cobject.serializer.SerializerResult;
import com.draritra.tdata.IDataMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ComplexObject extends FacetedParent implements IComplexObject {
    /**
     * Schema of this object; the master constructor rejects null, and getType returns it
     * unchanged.
     */
    private final ComplexObjectSchemaType fSchemaType;

    public ComplexObject(ComplexObjectSchemaType schemaType) {
        this(schemaType, null);
    }

    public ComplexObject(ComplexObjectSchemaType schemaType, IFacetedParent parent) {
        this(null, schemaType, parent);
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType) {
        this(name, schemaType, (IFacetedParent) null);
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType, IFacetedParent parent) {
        this(name, schemaType, (Map<String, IComplexObjectFieldValue>) null, parent);
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType,
            Map<String, IComplexObjectFieldValue> values) {
        this(name, schemaType, values, null);
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType,
            Collection<IComplexObjectFieldValue> values) {
        this(name, schemaType, SncCollections.mapForCollection(values), null);
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType, IComplexObjectFieldValue... values) {
        this(name, schemaType, Arrays.asList(values));
    }

    /**
     * Master constructor that every other constructor chains to. The given map is used directly as
     * the children map and may be null until the first write. When a parent is given, this object
     * registers itself through parent.addChild.
     */
    public ComplexObject(String name, ComplexObjectSchemaType schemaType,
            Map<String, IComplexObjectFieldValue> values, IFacetedParent parent) {
        super(name, parent);
        if (schemaType == null) {
            throw new IllegalArgumentException();
        }
        fChildren = values;
        fSchemaType = schemaType;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public ComplexObject(String name, ComplexObjectSchemaType schemaType,
            Collection<IComplexObjectFieldValue> values,
            IFacetedParent parent) {
        // A null collection stays null instead of being converted, so the object starts with no
        // children map.
        this(name, schemaType, values == null ? null : SncCollections.mapForCollection(values), parent);
    }

    @Override
    public IComplexObjectField getField(CharSequence relativePath) {
        // Field lookups go to the schema, not to the stored values, so they find fields that have
        // never been set.
        IComplexObjectSchema schema = getSchema();
        return schema == null ? null : schema.getField(relativePath);
    }

    @Override
    public IComplexObjectField getField(Iterable<? extends PathSegment> fieldPath) {
        IComplexObjectSchema schema = getSchema();
        return schema == null ? null : schema.getField(fieldPath);
    }

    @Override
    public IComplexObjectField getField(PathSegment fieldSegment) {
        IComplexObjectSchema schema = getSchema();
        return schema == null ? null : schema.getField(fieldSegment);
    }

    // Get
    @Override
    public IComplexAnyValue getValue(CharSequence childPath) {
        return getValue(Path.segmentIterableFor(childPath));
    }

    @Override
    public Object getRawValue(CharSequence childPath) {
        // This method differs from previous method by return Object, not ComplexObjectValue.
        // Sometimes we can not wrap the raw value to ComplexObjectValue,
        // because field name do not exists in schema

        return getRawValue(Path.segmentIterableFor(childPath));
    }

    /**
     * The cast is sound because, with raw false, getValue(Iterator, boolean) returns a field
     * value, a NullComplexObjectFieldValue or the result of a nested non-raw lookup.
     */
    @Override
    public IComplexAnyValue getValue(Iterable<? extends PathSegment> childPath) {
        Iterator<? extends PathSegment> iterator = childPath.iterator();

        if (!iterator.hasNext()) {
            throw new InvalidPathException("Empty path");
        }

        return (IComplexAnyValue) getValue(iterator, false);
    }

    // Get raw value by path
    @Override
    public Object getRawValue(Iterable<? extends PathSegment> childPath) {
        Iterator<? extends PathSegment> iterator = childPath.iterator();

        if (!iterator.hasNext()) {
            throw new InvalidPathException("Empty path");
        }

        return getValue(iterator, true);
    }

    @Override
    public IComplexObjectFieldValue getValue(PathSegment childSegment) {
        // With no children map, one shared placeholder is returned without looking up the schema
        // field. A missing key instead gets a fresh NullComplexObjectFieldValue that carries the
        // schema field.
        if (fChildren == null) {
            return NullComplexObjectFieldValue.INSTANCE;
        }

        IComplexObjectFieldValue fieldValue = (IComplexObjectFieldValue) fChildren.get(childSegment.segmentName());
        return fieldValue == null ? new NullComplexObjectFieldValue(getSchema().getField(childSegment)) : fieldValue;
    }

    // Get raw value by first path segment
    @Override
    public Object getRawValue(PathSegment childSegment) {
        // Unlike getValue(PathSegment), a missing child here gives plain null, which lets callers
        // read names that the schema doesn't define.
        if (fChildren == null) {
            return null;
        }

        IComplexObjectFieldValue fieldValue = (IComplexObjectFieldValue) fChildren.get(childSegment.segmentName());
        return fieldValue == null ? null : fieldValue.getRawValue();
    }

    // Get raw value or value by path
    Object getValue(Iterator<? extends PathSegment> iterator, boolean raw) {
        // Each call consumes exactly one segment; deeper segments are left on the shared iterator
        // for the nested object or list. For "a.b.c" this object reads "a", the object in "a"
        // reads "b", and that object returns its own value for "c".
        PathSegment pathSegment = iterator.next();

        if (!iterator.hasNext()) {
            // case for last segment: we return value by path
            return raw ? getRawValue(pathSegment) : getValue(pathSegment);
        }

        // Case, when segment not last, we get field
        IComplexObjectField field = getSchema().getField(pathSegment);
        IComplexObjectFieldValue currentFieldValue = getFacetedChildrenMap().get(pathSegment.segmentName());

        // Get from map raw value
        Object value = currentFieldValue == null ? null : currentFieldValue.getRawValue();

        // ComplexValueList is tested before List, so a value that is both goes down the
        // ComplexValueList path and not the collection-of-complex-objects path.
        if (value instanceof ComplexObject) {
            // Case for Complex Object field
            return ((ComplexObject) value).getValue(iterator, raw);
        } else if (value instanceof ComplexValueList) {
            // Fall-back on old ComplexValueList implementation in case of mixed CoC and ComplexValueList
            return ((ComplexValueList) value).getValue(iterator, raw);
        } else if (value instanceof List) {
            // Catch case with Collections of ComplexObjects
            return getValueFromCoc(iterator, field, value, raw);
        } else {
            // Case when we try to get value from not a Complex Object field
            IComplexObjectField finalField = (field == null || !(field.getType() instanceof ComplexObjectSchemaType)) ? null :
                ((ComplexObjectSchemaType) field.getType()).getSchema()
                    .getField(() -> (Iterator) iterator);
            return raw ? null : new NullComplexObjectFieldValue(finalField == null ? field : finalField);
        }
    }

    /**
     * Reads from a plain List of ComplexObjects. The segment after the collection field carries
     * the element index. Index -2 (none given) and -1 (wildcard) give the shared null placeholder
     * in both raw and non-raw mode.
     */
    private Object getValueFromCoc(Iterator<? extends PathSegment> iterator,
                                   IComplexObjectField field, Object value, boolean raw) {
        PathSegment pathSegment = iterator.next();
        int pathIndex = pathSegment.segmentIndex();

        if (pathIndex == -2 || pathIndex == -1) {
            return NullComplexObjectFieldValue.INSTANCE;
        }

        if (!iterator.hasNext()) {
            //We have the last path segment on iterator, we can get value or return ComplexObjectValue
            return raw ? ((List) value).get(pathIndex) : newComplexFieldValue(field, ((List) value).get(pathIndex));
        }

        // Navigating below an element needs element objects with a schema; for other element types
        // the lookup stops with a null placeholder.
        ComplexObjectType elementType = ((ComplexObjectCollectionType) field.getType()).getElementType();

        if (!(elementType instanceof ComplexObjectSchemaType)) {
            return NullComplexObjectFieldValue.INSTANCE;
        }

        // Get from list by index and call getValue(iterator, raw).
        return ((ComplexObject) ((List) value).get(pathIndex)).getValue(iterator, raw);
    }

    // Set
    @Override
    public void setRawValue(CharSequence fieldPath, Object value) {
        // Rejects null or empty paths before parsing, so Path.segmentIterableFor never sees them.
        if (fieldPath == null || fieldPath.length() == 0) {
            throw new InvalidPathException("null or empty path");
        }
        if (getType() == null) {
            throw new IllegalArgumentException("Undefined schemaType");
        }
        setRawValue(Path.segmentIterableFor(fieldPath), value);
    }

    @Override
    public void setRawValue(Iterable<? extends PathSegment> fieldPath, Object value) {
        Iterator<? extends PathSegment> iterator = fieldPath.iterator();

        if (!iterator.hasNext()) {
            throw new InvalidPathException("Empty path");
        }
        // A false result means some middle segment named no schema field or led to a non-navigable
        // value. The raw variant reports this as IllegalArgumentException, while
        // setValue(Iterable, Object) throws IllegalFieldNameException.
        if (!setValue(iterator, value, true)) {
            throw new IllegalArgumentException("Can't set value for path " + fieldPath);
        }
    }

    @Override
    public void setRawValue(PathSegment fieldSegment, Object value) {
        IComplexObjectField field = getField(fieldSegment);
        if (field == null) {
            throw new IllegalArgumentException("Undefined field " + fieldSegment.toString());
        }

        // Arrays are turned into Lists first, so the collection conversion below also covers array
        // input.
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        // Only without the "$COCollectionField" marker is a plain List converted to a
        // ComplexValueList. Each element is wrapped by ComplexValue.complexValueFor. An existing
        // ComplexValueList is kept as it is.
        if ((field.getType() instanceof ComplexObjectCollectionType) && (!isComplexObjectCollectionUpstream())
                && value instanceof List && !(value instanceof ComplexValueList)) {
            // convert the list to ComplexValueList
            ComplexValueList newVal = new ComplexValueList(field.getName(), (ComplexObjectCollectionType) field.getType());
            for (Object o: (List) value) {
                newVal.add(ComplexValue.complexValueFor(o));
            }
            value = newVal;
        }

        IComplexObjectFieldValue fieldValue = getValue(fieldSegment);

        // An existing field value is updated in place, which keeps its identity and facets.
        // Otherwise a new field value is created, and an IFaceted value is re-parented to this
        // object.
        if (fieldValue != null && !(fieldValue instanceof NullComplexObjectFieldValue)) {
            fieldValue.setRawValue(value);
        } else {
            children().put(fieldSegment.segmentName(), newComplexFieldValue(field, value));
            if (value instanceof IFaceted) {
                ((IFaceted)value).setFacetParent(this);
            }
        }
    }

    @Override
    public void setValue(CharSequence fieldPath, Object value) {
        if (fieldPath == null || fieldPath.length() == 0) {
            throw new InvalidPathException("null or empty path");
        }
        if (fSchemaType == null) {
            throw new IllegalArgumentException("Undefined schemaType");
        }
        setValue(Path.segmentIterableFor(fieldPath), value);
    }

    @Override
    public void setValue(Iterable<? extends PathSegment> fieldPath, Object value) {
        Iterator<? extends PathSegment> iterator = fieldPath.iterator();

        if (!iterator.hasNext()) {
            throw new InvalidPathException("Empty path");
        }
        if (!setValue(iterator, value, false)) {
            throw new IllegalFieldNameException("Can't set value for path " + fieldPath);
        }
    }

    @Override
    public void setValue(PathSegment fieldSegment, Object value) {
        // Values that are not IComplexValue take the raw path, with its array and list conversion.
        // Only IComplexValue instances are stored through setValue.
        if (! (value instanceof IComplexValue)) {
            setRawValue(fieldSegment, value);
            return;
        }

        IComplexValue fieldValue = getValue(fieldSegment);

        // When the field is unset, the field lookup happens only in this branch, so an undefined
        // name fails here with IllegalArgumentException. The value is then attached and
        // re-parented like in setRawValue.
        if (fieldValue != null && !(fieldValue instanceof NullComplexObjectFieldValue)) {
            fieldValue.setValue(value);
        } else {
            IComplexObjectField field = getField(fieldSegment);
            if (field == null) {
                throw new IllegalArgumentException("Undefined field " + fieldSegment.toString());
            }
            children().put(fieldSegment.segmentName(), newComplexFieldValue(field, value));
            ((IFaceted)value).setFacetParent(this);
        }
    }

    // Set raw value or value by path
    boolean setValue(Iterator<? extends PathSegment> iterator, Object value, boolean raw) {
        // Returns whether the value was stored. Callers turn false into an exception, while
        // exceptions from the leaf setters pass straight through.
        PathSegment pathSegment = iterator.next();

        if (!iterator.hasNext()) {
            // case for last segment: we set value for this segment
            if (raw) {
                setRawValue(pathSegment, value);
            } else {
                setValue(pathSegment, value);
            }
            return true;
        }
            // Case, when segment not last, we get field
        IComplexObjectField field = getSchema().getField(pathSegment);
        if (field == null) {
            return false;
        }

        // Get field value
        IComplexObjectFieldValue existingFieldValue = children().get(pathSegment.segmentName());

        // A missing nested object is built and filled off to the side and attached only if the
        // nested set succeeded. A path that fails partway therefore leaves no empty intermediate
        // object behind.
        if (field.getType() instanceof ComplexObjectSchemaType) {
            // Case for Complex Object field
            if (existingFieldValue == null || existingFieldValue.getValue() == null) {
                // set value from complicated complex object path
                ComplexObject complexObject = new ComplexObject(field.getName(), (ComplexObjectSchemaType) field.getType());
                boolean isSet = complexObject.setValue(iterator, value, raw);

                if (isSet) {
                    setRawValue(pathSegment, complexObject);
                }
                return isSet;
            } else {
                // ComplexObjectValue exists, just continue at this path position
                return ((ComplexObject) existingFieldValue.getValue()).setValue(iterator, value, raw);
            }
        } else if (field.getType() instanceof ComplexObjectCollectionType) {
            // get a raw ComplexValueList from the collection or create an empty one
            if (isComplexObjectCollectionUpstream()) {
                return setValueOnCoc(iterator, value, raw, existingFieldValue, pathSegment, field);
            }
            ComplexValueList valueList;
            if (existingFieldValue != null && existingFieldValue.getRawValue() != null) {
                valueList = (ComplexValueList) existingFieldValue.getRawValue();
            } else {
                setRawValue(pathSegment, valueList = new ComplexValueList(field.getName(), (ComplexObjectCollectionType) field.getType()));
            }
            return valueList.setValue(iterator, value, raw);
        } else {
            // Fall-back on old ComplexValueList implementation:
            if (existingFieldValue != null && existingFieldValue.getValue() instanceof IComplexValueList) {
                return ((ComplexValueList)existingFieldValue.getValue()).setValue(iterator, value, raw);
            }
            // Not a Complex Object in CoC and not in a ComplexValueList, nothing was set
            return false;
        }
    }

    /**
     * Writes into a plain List of ComplexObjects. The next segment must carry a concrete index,
     * while -2 (no index) and -1 (wildcard) are rejected. A missing list is created and attached
     * before the index is checked, so it stays attached even when this method throws.
     */
    private boolean setValueOnCoc(Iterator<? extends PathSegment> iterator,
                                 Object value, boolean raw,
                                 IComplexObjectFieldValue existingFieldValue,
                                 PathSegment pathSegment, IComplexObjectField field) {
        List valueList;
        if (existingFieldValue != null && existingFieldValue.getRawValue() != null) {
            valueList = (List) existingFieldValue.getRawValue();
        } else {
            setRawValue(pathSegment, valueList = new ArrayList());
        }

        int collectionIndex = iterator.next().segmentIndex();
        // NO Index or Wild card Index was specified for field in COC
        if (collectionIndex == -2) {
            throw new InvalidPathException("No index was specified for collection field: " + field.getName()+
                    ".  The path must specify an index to set a value on a collection");
        } else if (collectionIndex == -1) {
            throw new InvalidPathException("A wildcard index was specified for field: "+field.getName()+
                    ".  The path must specify an index to set a value on a collection");
        }
        // For the last segment the index rule follows List semantics, plus append at the end. With
        // size 3, index 1 replaces, index 3 appends, and index 4 throws.
        if (!iterator.hasNext()) {
            //We have the last path segment on iterator, we can set the raw value at the index
            if (collectionIndex < valueList.size()) {
                //Don't need a for loop as we are assigning a value, like list it will replace the value defined by index
                valueList.set(collectionIndex, value);
            } else if (collectionIndex == valueList.size()) {
                //This is append the value to the collection.  Only one value can be added at a time.
                valueList.add(value);
            } else {
                throw new IndexOutOfBoundsException("Index: " + collectionIndex + ", Size: " +valueList.size());
            }
            return true;
        }

        // Get element type to check if Complex Object or not
        ComplexObjectType elementType = ((ComplexObjectCollectionType) field.getType()).getElementType();
        // The segment name that follows is consumed only to build the error message.
        if (!(elementType instanceof ComplexObjectSchemaType)) {
            throw new InvalidPathException(field.getName() +"[" +collectionIndex+ "]."+
                     iterator.next().segmentName() + " is invalid as " +field.getName()+ " does not have a schema");
        }
        // Reuses the element at the index if present and non-null; otherwise a fresh ComplexObject
        // of the element schema is filled first. It is inserted only after a successful set, and
        // is skipped when that same instance already sits at the index.
        ComplexObject complexObjectInCollection = collectionIndex < valueList.size() && valueList.get(collectionIndex)!=null ?(ComplexObject)valueList.get(collectionIndex) : new ComplexObject((ComplexObjectSchemaType)elementType);
        boolean isSet =complexObjectInCollection.setValue(iterator, value, raw);
        if(isSet && !(collectionIndex < valueList.size() && valueList.get(collectionIndex)==complexObjectInCollection)){
            // append when the index is just past the end, otherwise replace
            if (collectionIndex == valueList.size()) {
                valueList.add(complexObjectInCollection);
            } else {
                valueList.set(collectionIndex,complexObjectInCollection);
            }
        }
        return isSet;
    }

    @Override
    public void setValue(Object value) {
        // Here we use values only, instead of raw values
        ComplexObjectSchemaType type = getType();
        // The whole value is checked against this object's schema first. An IComplexObject must
        // also have an equal type, so a differently typed object is rejected even when
        // isAllowedValue accepts it.
        if (type != null && !type.isAllowedValue(value)) {
            throw new IllegalArgumentException("Value has missing or invalid schema type!");
        }
        if (value instanceof IComplexObject) {
            IComplexObject co = (IComplexObject)value;
            if (type != null && !type.equals(co.getType())) {
                throw new IllegalArgumentException("Attempting to set Complex object type: "+ co.getType()+
                        " to wrong schema type: "+ getType());
            }
            // When setting value of ComplexObject field,
            // we set all items by names and data types, from one object to other
            clearChildren();
            for (IComplexObjectFieldValue fieldValue : co.getFacetedChildren()) {
                // Each field is copied by its name segment through setRawValue, so it is validated
                // against this schema and converted like any other raw write.
                setRawValue(fieldValue.getField().getNameSegment(), fieldValue.getValue());
            }
            return;
        }
        // Map keys go through setRawValue(CharSequence, Object), so a key such as "a.b" is parsed
        // as a path and can create nested objects.
        if (value instanceof Map) {
            clearChildren();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                setRawValue(e.getKey(), e.getValue());
            }
            return;
        }
        if (value instanceof ComplexObject) {
            Object children = ((ComplexObject)value).getRawValue();
            if (children instanceof Map<?,?>) {
                ((Map<String, Object>)children).replaceAll((k,v) -> v instanceof IComplexObjectFieldValue ?
                	((IComplexObjectFieldValue)v).getValue() : v);
            }
            setValue(children);
            return;
        }
        throw new IllegalArgumentException("complex object value can only be set to another complex object or a map");
    }

    @Override
    public void setRawValue(Object value) {
        // Raw and non-raw whole-object assignment behave the same way.
        setValue(value);
    }

    @Override
    public void setFacetOnFieldValue(Iterable<? extends PathSegment> fieldPath, IFacet facet) {
        // The non-raw lookup is used, so an unset field yields a placeholder value instead of
        // null.
        IComplexValue value = getValue(fieldPath);
        if (value!=null) {
            value.setFacet(facet);
        }
    }

    @Override
    public void setFacetOnFieldValue(PathSegment fieldSegment, IFacet facet) {
        IComplexValue value = getValue(fieldSegment);
        if (value!=null) {
            value.setFacet(facet);
        }
    }

    @Override
    public ComplexObjectSchemaType getType(){
        return fSchemaType;
    }

    @Override
    public Object getValue() {
        return this;
    }

    @Override
    public Object getRawValue() {
        // Returns the live children map, which may be null, not a copy; changes to it change this
        // object.
        return fChildren;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<IComplexObjectFieldValue> getFacetedChildren() {
        return (Collection<IComplexObjectFieldValue>) super.getFacetedChildren();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, IComplexObjectFieldValue> getFacetedChildrenMap() {
        return (Map<String, IComplexObjectFieldValue>) super.getFacetedChildrenMap();
    }

    @Override
    public IComplexObjectFieldValue getFacetedChild(PathSegment childSegment) {
        return (IComplexObjectFieldValue) super.getFacetedChild(childSegment);
    }

    @Override
    public StringBuilder nodeToString(StringBuilder sb) {
        // Builds a dotted path from ancestor names by recursing up to the root. Each level appends
        // its parent's name, so the object's own name is not included. For root "r" containing "a"
        // containing "b", b gives "r.a". A parent without a name appears as "_", and every parent
        // is assumed to be a ComplexObject.
        return fParent == null ? sb : appendNodeName(((ComplexObject)fParent).nodeToString(sb));
    }

    private StringBuilder appendNodeName(StringBuilder sb) {
        String name = fParent.getName();
        // The separator goes only between names, never before the first one.
        if (sb.length() > 0) {
            sb.append(".");
        }
        return sb.append(name == null ? "_" : name);
}

    @Override
    @SuppressWarnings("unchecked")
    protected synchronized Map<String, IComplexObjectFieldValue> children() {
        return (Map<String, IComplexObjectFieldValue>) super.children();
    }

    /**
     * Single factory for stored field values. Both set paths and non-raw collection reads use it,
     * so subclasses can change the field-value type in one place.
     */
    protected IComplexObjectFieldValue newComplexFieldValue(IComplexObjectField field, Object value) {
        return new ComplexObjectFieldValue(field, value);
    }

    /**
     * Returns true or throws, never false. With no schema type every value passes. An unknown
     * field, or a value the field type rejects, raises ComplexObjectTypeCastException; a field
     * with no type accepts anything.
     */
    protected boolean validateValue(final PathSegment fieldSegment, final Object value) {
        if (getType() == null) {
            return true;
        }
        IComplexObjectField field = getField(fieldSegment);
        boolean valid = field != null && (field.getType() == null || field.getType().isAllowedValue(value));
        if (!valid) {
            throw new ComplexObjectTypeCastException(fieldSegment.toString(), getType(), value);
        }
        return true;
    }

    /**
     * Same rules as validateValue, but checks a typed complex value through isAllowedComplexValue.
     */
    protected boolean validateTypedValue(PathSegment fieldSegment, IComplexTyped typedValue) {
        if (getType() == null) {
            return true;
        }
        IComplexObjectField field = getField(fieldSegment);
        boolean valid = field != null && (field.getType() == null || field.getType().isAllowedComplexValue(typedValue));
        if (!valid) {
            throw new ComplexObjectTypeCastException(fieldSegment.toString(), getType(), typedValue);
        }
        return true;
    }

    @Override
    public ComplexObject fromJavaScriptObject(Object jsObj) throws IOException {
        // Deserialization fills this object, and the serializer's resulting object is returned.
        return ComplexObjectSerializer.fromJSObject(jsObj, this).getComplexObject();
    }

    public static SerializerResult deserialize(String json) throws IOException {
        return ComplexObjectSerializer.deserialize(json);
    }

    /**
     * Traverse through object structure and return a Map<String, Object> where
     * key is jpath and object is the cobject node object/value
     * @return
     */
    @Deprecated
    public Map<String, Object> getStructureAsJpathMap() {
        // Returns a flat map keyed by jpath, while getStructureAsJpathTree gives the same data as
        // a tree.
        return ComplexObjectStructureGenerator.getStructureAsJpathMap(this);
    }

    /**
     * Traverse through object structure and return a PathTree.
     * The key is jpath and the value is the cobject node object or the value.
     * @return
     */
    public PathTree<Object> getStructureAsJpathTree() {
        return ComplexObjectStructureGenerator.getStructureAsJpathTree(this);
    }

    /**
     * Traverse through object structure and return a Map<String, XPathNode> where
     * key is xpath and object is the cobjectNode object
     * @return
     */
    @Deprecated
    public Map<String, XPathNode> getStructureAsXpathMap() {
        return ComplexObjectStructureGenerator.getStructureAsXpathMap(this);
    }

    /**
     * Traverse through object structure and return a PathTree.
     * The key is xpath and the value is the object or the value.
     * @return
     */
    public PathTree<Object> getStructureAsXpathTree() {
        return ComplexObjectStructureGenerator.getStructureAsXpathTree(this);
    }

    /**
     * Traverse the object structure and return a PathTree of the nodes
     * accepted by the given filter.
     */
    @Override
    public PathTree<Object> toPathTree(Predicate<IFaceted> filter) {
        // A new resolver is created for each call, so the filter applies only to this traversal.
        return new ComplexObjectPathResolver(filter).toPathTree(this);
    }

    @Override
    public String toString() {
        // Used for display only; it is not the dotted path that nodeToString builds.
        return fName != null ? fName : "unnamed";
    }

    /**
     * The schema's "$COCollectionField" marker decides collection storage. When present,
     * collection fields hold plain Lists with direct indexing; when absent, they hold
     * ComplexValueLists.
     */
    private boolean isComplexObjectCollectionUpstream() {
        return getSchema().getField("$COCollectionField") != null;
    }

    @Override
    public IDataMap asDataMap() {
        // The wrapper gets no name; its data-map view is returned.
        return new ComplexObjectDataValue(null, this).asDataMap();
    }

}
