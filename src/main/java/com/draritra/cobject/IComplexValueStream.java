package com.draritra.cobject;

import com.glide.io.IDataStream;

/**
 * A stream of complex values that is itself a complex value.
 */
public interface IComplexValueStream extends IDataStream<IComplexValue>, IComplexValue
{
	@Override
    ComplexObjectStreamType getType();

	/**
	 * Element type is always taken from the stream type.
	 */
	default ComplexObjectType getElementType() {
	    return getType().getElementType();
    }

}
