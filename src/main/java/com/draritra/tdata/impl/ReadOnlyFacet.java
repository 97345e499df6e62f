package com.draritra.tdata.impl;

import com.draritra.tdata.IDataFacet;

/**
 * The {@link IDataFacet} interface implementation that denotes that a {@link IDataValue} is read only.
 */
public class ReadOnlyFacet
    implements IDataFacet
{

    /**
     * Constructor.
     */
    public ReadOnlyFacet() {}

    
    /** {@inheritDoc} */
    @Override
    public String getSerializedValue()
    {
        // The facet's presence carries the meaning, so its serialized value is always the constant
        // "true".
        return "true";
    }

}
