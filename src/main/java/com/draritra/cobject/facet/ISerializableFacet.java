package com.draritra.cobject.facet;

import java.io.IOException;

/**
 * Facet interface for facets that can be read from or written to a serialized value.
 */

public interface ISerializableFacet extends IFacet {

    /**
     * @return the serialized value for this facet
     */
    public String writeTo() throws IOException;

    /**
     * Sets the serialized value for this facet and updates the facet value.
     *
     * @param value the serialized value of this facet
     */
    void readFrom(String value) throws IOException;
}
