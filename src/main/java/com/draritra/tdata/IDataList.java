/*
 * A stream whose type is a collection type; toStream wraps this list in a DataListStream.
 */
package com.draritra.tdata;

import com.draritra.tdata.impl.DataListStream;

import java.util.Iterator;

public interface IDataList extends IDataStream {
	@Override
	public IDataCollectionType getType();
	@Override
	public Iterator<IDataValue> iterator();

	public default IDataStream toStream() {
		return new DataListStream(this);
	}
}
