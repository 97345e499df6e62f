/*
 * The three outcomes an unloader's canUnload can report: ignore, unload or veto.
 */
package com.draritra.templates.payload.unloader;

public enum UnloadResult {

    IGNORE,
    UNLOAD,
    VETO,
}
