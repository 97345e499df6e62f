/*
 * Null field value that can remember which field it stands in for; the shared INSTANCE has no
 * field, while a per-field instance reports that field and its type.
 */
package com.draritra.cobject.impl;

import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexObjectFieldValue;

public final class NullComplexObjectFieldValue extends NullComplexValue implements IComplexObjectFieldValue {
    /**
     * Built by the no-argument constructor, so its field stays null.
     */
    public static final NullComplexObjectFieldValue INSTANCE = new NullComplexObjectFieldValue();
    
    private IComplexObjectField fField;
     
    private NullComplexObjectFieldValue() { }
    
    public NullComplexObjectFieldValue(IComplexObjectField field) {
        fField = field;
    }

    @Override
    public IComplexObjectField getField() {
        return fField;
    }
    
    @Override
    public ComplexObjectType getType() {
        // Gives null when no field is set, otherwise the field's type.
        return fField == null ? null : fField.getType();
    }
}
