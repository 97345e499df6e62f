/*
 * Marker for collection types, which IDataType.mustBeCollection detects with instanceof.
 */
package com.draritra.tdata;

public interface IDataCollectionType extends IDataType {

}
