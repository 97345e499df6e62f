/*
 * Shared names used by script helper code, such as the answer variable, undefined, XMLHelper, and
 * JSON encode and decode.
 */
package com.glide.script;

import com.glide.util.IConstants;

public interface IRhinoHelperConstants extends IConstants {
    String ANSWER = "answer";
    String UNDEFINED = "undefined";
    String XMLHELPER = "XMLHelper";
    String TO_OBJECT = "toObject";
    String JSON = "JSON";
    String ENCODE = "encode";
    String DECODE = "decode";

}
