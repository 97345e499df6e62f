/*
 * Extends ISOAPExtQuery, so it carries every query name there plus these attribute names.
 */
package com.glide.communications;

public interface IRemoteGlideRecord extends ISOAPExtQuery
{
    String __ATTRIBUTES = "__attributes";
    String __ATTRIBUTE = "__attribute";
    String ATTRIBUTE_NAME = "name";
    String ATTRIBUTE_VALUE = "value";
    String ATTRIBUTE_GC_VARIABLE = "webservice";
}
