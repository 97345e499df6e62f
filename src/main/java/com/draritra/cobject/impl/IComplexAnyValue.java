package com.draritra.cobject.impl;

import com.draritra.cobject.IComplexSimpleValue;

/**
 * A marker interface for an {@link IComplexSimpleValue} that is also
 * an {@link IComplexValueParent}.
 */
public interface IComplexAnyValue extends IComplexValueParent, IComplexSimpleValue {

}
