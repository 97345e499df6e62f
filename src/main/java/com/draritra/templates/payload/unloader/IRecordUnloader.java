/*
 * Record-level counterpart of the field unloader: canUnload rates a whole record, and unload
 * returns its string form.
 */
package com.draritra.templates.payload.unloader;

import com.glide.util.IGlideRecord;
import com.draritra.templates.payload.variable.IVariableCoordinator;

public interface IRecordUnloader<T extends IGlideRecord> {
    UnloadResult canUnload(T r);

    String unload(IVariableCoordinator variables, T element);
}
