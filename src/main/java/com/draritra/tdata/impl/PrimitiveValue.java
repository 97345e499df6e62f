package com.draritra.tdata.impl;

import com.draritra.tdata.DataTypeException;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.IDataValue;

/**
 * This class provides all of the primitive value types, that is, {@link String} value and its special cases like
 * number and Boolean value types.
 */
public class PrimitiveValue
    extends AbstractDataValue
{

    /**
     * Generate a null data value.
     * 
     * @return a null data value.
     */
    public static PrimitiveValue nullValue()
    {
        // An anonymous subclass with no overrides, so the type keeps every default of
        // AbstractDataType.
        final AbstractDataType type = new AbstractDataType() {};
        // Both parent and value are null, so isNull() reports true.
        return new PrimitiveValue( null, null, type );
    }
    
    
    /**
     * Returns a simple primitive value for the parameter string value.
     * 
     * @param string The string value.
     * @return The primitive value.
     */
    public static PrimitiveValue dataValueOf( final String string )
    {
        return dataValueOf( null, string );
    }
    
    
    /**
     * Returns a simple primitive value for the parameter string value.
     * 
     * @param parent The parent container, may be null.
     * @param string The string value.
     * @return The data value.
     */
    public static PrimitiveValue dataValueOf( final IDataContainer parent, final String string )
    {
        return new PrimitiveValue( parent, string );
    }
    
    
    /**
     * Returns a simple primitive value for the parameter int value.
     * 
     * @param i The int value.
     * @return The data value.
     */
    public static PrimitiveValue dataValueOf( final int i )
    {
        // The type reports mustBeNumber() as true, marking the value numeric although it is held
        // as text, e.g. 42 is stored as "42".
        final AbstractDataType type = new AbstractDataType()
        {
            @Override
            public boolean mustBeNumber()
            {
                return true;
            }
        };
        
        return new PrimitiveValue( null, Integer.toString( i ), type );
    }


    /**
     * Returns a simple primitive value for the parameter number value.
     * 
     * @param number The number value.
     * @return The data value.
     */
    public static IDataValue dataValueOf( final Number number )
    {
        // number must not be null. Unlike the int overload the type carries no number marker, so
        // 3.5 is held as "3.5" with a default type.
        return new PrimitiveValue( null, number.toString() );
    }


    /**
     * Returns a simple primitive value for the parameter boolean value.
     * 
     * @param b The boolean value.
     * @return The data value.
     */
    public static IDataValue dataValueOf( final boolean b )
    {
        // The type reports mustBeBoolean() as true; the value is stored as "true" or "false".
        final AbstractDataType type = new AbstractDataType()
        {
            @Override
            public boolean mustBeBoolean()
            {
                return true;
            }
        };
        
        return new PrimitiveValue( null, Boolean.toString( b ), type );
    }

    
    /**
     * The string value.
     */
    private final String fValue;
    
    /**
     * The {@link IDataType data type} of this {@link IDataValue data value}.
     */
    private final IDataType fType;
    

    /**
     * Construct a {@link PrimitiveValue primitive value} object for the given parameters.
     */
    private PrimitiveValue( final IDataContainer parent, final String string )
    {
        // Default type with no overrides; each value gets its own type instance.
        this( parent, string, new AbstractDataType() {} );
    }
    
    
    /**
     * Construct a {@link PrimitiveValue primitive value} object for the given parameters.
     */
    private PrimitiveValue( final IDataContainer parent, final String string, final IDataType type )
    {
        // fParent is the inherited field; the inherited fFacets was already built with this value
        // and picks the parent up lazily.
        fParent = parent;
        fValue = string;
        fType = type;
    }


    /** {@inheritDoc} */
    @Override
    public IDataType getType()
    {
        return fType;
    }
    
    
    /** {@inheritDoc} */
    @Override
    public boolean isNull()
    {
        // Only a null string counts as null.
        return fValue == null;
    }

    
    /** {@inheritDoc} */
    @Override
    public String asString() throws DataTypeException
    {
        return fValue;
    }
    
    
    @Override
    public String toString()
    {
        return asString();
    }

}
