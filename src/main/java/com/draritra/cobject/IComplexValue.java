package com.draritra.cobject;

import com.glide.collections.SncCollections;
import com.draritra.cobject.facet.Facet;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.serializer.ComplexObjectSerializer;
import com.draritra.cobject.serializer.SerializationMap;
import com.draritra.cobject.serializer.SerializerResult;
import com.draritra.tdata.IDataMap;

import java.io.IOException;
import java.util.Set;

import org.mozilla.javascript.json.JsonParser;

/**
 * Typed value node in a complex object tree. Most value access defaults to getValue, which throws
 * unless overridden.
 */
public interface IComplexValue  extends IIntrinsicFaceted, IComplexTyped, IFaceted
{
    /**
     * Must list exactly the classes that getIntrinsicFacet answers for.
     */
    Set<Class<?>> COMPLEX_VALUE_FACET_CLASSES = SncCollections.unmodifiableSetOf(ComplexObjectType.class, IComplexValue.class);

    /**
     * Returns true iff the given value is allowed by this complex object declaration. Useful for detecting type matches
     * where numerical values are represented using different implementation classes such as scaled decimal, long, integer,
     * float, or double.
     *
     * @param value The value to test, may be null
     * @return true iff the value is an allowed value or this value has no type
     */
    default boolean isAllowedValue(Object value)
    {
        ComplexObjectType type = getType();
        // An untyped value accepts anything, null included.
        return type == null || type.isAllowedValue(value);
    }

    /**
     * Returns true iff the given value is allowed by this complex object declaration. Useful for detecting type matches
     * where numerical values are represented using different implementation classes such as scaled decimal, long, integer,
     * float, or double.
     *
     * @param complexValue The value to test as an IComplexValue, may be null
     * @return true iff the value is an allowed value or this value has no type
     */
    default boolean isAllowedComplexValue(IComplexValue complexValue)
    {
        ComplexObjectType type = getType();
        return type == null || type.isAllowedComplexValue(complexValue);
    }


    @Deprecated
    default String asString()
	{
		// Returns null here. IComplexSimpleValue overrides this with a non-null string.
		return null;
	}


	/**
	 * Get the value of this complex object component.
	 *
	 * @return The underlying value, may be null.
	 */

    default Object getValue()
	{
		// Because this throws, getRawValue, isNull, getValueClass and the IComplexValue intrinsic
		// facet also throw unless getValue or they are overridden.
		throw new UnsupportedOperationException();
	}


    /*
     * List will return a new List object each time it is called and will still return a set of Entries each containing a
     * valid IComplexValue. This new List of entries can be modified without affecting this List.
     *
     * Map will return a new immutable Map object each time it is called. This Map cannot be modified.
     *
     * Stream will return the same stream object each time it is called.
     *
     * Note that Lists and Maps may accept and return an actual Java value as the value of an entry.
     */
    default Object getRawValue()
    {
        // Raw and plain value are the same unless an implementation tells them apart.
        return getValue();
    }


    default boolean isNull()
    {
        // Uses getValue, not getRawValue, so an override of only the raw value does not change
        // this.
        return getValue() == null;

    }

    default SerializerResult serialize() throws IOException
	{
		return ComplexObjectSerializer.serialize(this);
	}

    default SerializerResult serialize(SerializationMap serializationMap) throws IOException
	{
		return ComplexObjectSerializer.serialize(this, serializationMap);
	}

    default Object toJavaScriptObject() throws IOException, JsonParser.ParseException
	{
		return ComplexObjectSerializer.toJSObject(this);
	}

    default Object toJavaScriptObject(SerializationMap serializationMap) throws IOException, JsonParser.ParseException
	{
		return ComplexObjectSerializer.toJSObject(this, serializationMap);
	}


    default SerializerResult toDataJson() throws IOException
	{
		return ComplexObjectSerializer.toJson(this);
	}

    default SerializerResult toDataJson(SerializationMap serializationMap) throws IOException
	{
		return ComplexObjectSerializer.toJson(this, serializationMap);
	}

    default IComplexValue fromJavaScriptObject(Object jsObject) throws IOException
	{
		// Returns the deserialized object carried by the serializer result, not the result itself.
		return ComplexObjectSerializer.fromJSObject(jsObject, this).getComplexObject();
	}


    default SerializerResult fromDataJson(String jsonString) throws IOException
	{
		return ComplexObjectSerializer.fromJson(jsonString,
				this);
	}

    default SerializerResult fromDataJson(String jsonString, SerializationMap serializationMap) throws IOException
	{
		return ComplexObjectSerializer.fromJson(jsonString,
				this, serializationMap);
	}


    default Class getValueClass()
    {
    	Object value = getValue();

        return value == null ? null : value.getClass();
    }

    /**
	 * Sets the value of this complex object.
	 *
	 * @param value
	 *            The value that this complex object should hold, may be null.
	 */

    void setValue(Object value);

    /**
	 * Sets the raw value of this complex value.
	 *
	 * @param rawValue
	 *            The raw value that this complex object should hold, may be null.
	 */
    void setRawValue(Object rawValue);

    @Override
    default Set<Class<?>> getIntrinsicFacetClasses()
    {
        return COMPLEX_VALUE_FACET_CLASSES;
    }

    @Override
    default IFacet getIntrinsicFacet(Class<?> facetClass)
    {
        // Type facets are checked first, and any subclass of ComplexObjectType passed in maps to
        // the type's own facet.
        if (ComplexObjectType.class.isAssignableFrom(facetClass)) {
            ComplexObjectType type = getType();
            return type == null ? null : type.asFacet();
        }
        if (IComplexValue.class.isAssignableFrom(facetClass)) {
            // The value facet holds the current value as returned at this moment.
            return Facet.newFacetFor(IComplexValue.class, getValue());
        }
        // Classes outside COMPLEX_VALUE_FACET_CLASSES have no intrinsic facet.
        return null;
    }

    /**
     * Returns the underlying data map object for this complex value.
     * 
     * @return The data map object or Java null value.
     */
    default IDataMap asDataMap() {
        return null;
    }
}
