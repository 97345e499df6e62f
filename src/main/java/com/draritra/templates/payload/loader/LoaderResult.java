/*
 * The three outcomes a payload loader can report: load, ignore or veto.
 */
package com.draritra.templates.payload.loader;

public enum LoaderResult {
    LOAD,
    IGNORE,
    VETO,
}
