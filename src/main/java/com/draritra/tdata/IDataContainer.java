package com.draritra.tdata;

import java.util.Iterator;

public interface IDataContainer extends IDataValue {

	/**
	 * @return the name of the xml element, or the name of the map field.
	 */
	public default String getName() {
		// Containers without a name return null by default.
		return null;
	}

	/**
	 * Does nothing by default, so names are kept only by implementations that override this.
	 */
	public default void setName(String name) {
	}

	/**
	 * Resolves one path element per call and recurses on the rest of the path.
	 */
	public default IDataValue getValue(DataPath path) {
		
		IDataValue selected;
		
		switch(path.getFirstElementType()) {
		case INDEX:
			Iterator<IDataValue> it = asDataStream().iterator();
			for(int i=0;i<path.getIndex();i++) {
				if (!it.hasNext())
					break;
				 IDataValue selected1 = it.next();
			}
			selected = it.hasNext() ? it.next() : null;
			break;
		case FIELD:
			// Throws DataTypeException when this container is not a map.
			selected = asDataMap().getValue(path.getField());
			break;
		default:
			throw new RuntimeException(String.format("unexpected path: %s",path));
		}
		
		// A missing field or element fails here instead of returning null.
		if (selected == null)
			throw new RuntimeException(String.format("no %s in %s",path,this));
		
		System.out.println("Selecting: " + selected);

		DataPath nextPath = path.getNext();
		if (nextPath==null)
			return selected;
		
		// Every element except the last must resolve to a map or a stream, as the next element needs.
		return (nextPath.getFirstElementType() == DataPath.Type.FIELD ? selected.asDataMap() : selected.asDataStream()).getValue(nextPath);
		
	}
}
