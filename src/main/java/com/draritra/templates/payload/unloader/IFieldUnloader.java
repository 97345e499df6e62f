/*
 * Unloads single record columns: canUnload gives an UnloadResult for a column, and unload returns
 * that column's string form using shared variables.
 */
package com.draritra.templates.payload.unloader;

import com.glide.util.IGlideRecord;
import com.draritra.templates.payload.variable.IVariableCoordinator;

public interface IFieldUnloader<T extends IGlideRecord> {
    UnloadResult canUnload(T r, String fieldName);

    String unload(IVariableCoordinator variables, T element, String columnName);

}
