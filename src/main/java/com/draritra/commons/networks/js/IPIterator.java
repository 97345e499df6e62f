/*
 * Lets Rhino scripts walk an IPIterator as the host class "IPIterator". jsConstructor wraps a Java
 * iterator, and hasNext forwards to it directly. next wraps each Java element in a script
 * IPAddressV4 built through that class's own constructor.
 */
package com.draritra.commons.networks.js;

import com.glide.script.RhinoUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class IPIterator extends ScriptableObject {

    public static final String CLASS_NAME = "IPIterator";
    private static final long serialVersionUID = -5150891389474819466L;

    private com.draritra.commons.networks.IPIterator fIterator;

    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        // Only the Java iterator type passes, so a script IPIterator cannot be wrapped again.
        if (args == null || args.length == 0 || !(args[0] instanceof com.draritra.commons.networks.IPIterator)) {
            throw new IllegalArgumentException("Must have at least one argument and it"
                + " must be an instance of com.draritra.commons.networks.IPIterator");
        }
        IPIterator result = new IPIterator();
        result.fIterator = (com.draritra.commons.networks.IPIterator) args[0];
        return result;
    }

    public static Scriptable jsFunction_hasNext(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPIterator us = (IPIterator) thisObj;
        return RhinoUtils.get().newBoolean(cx, thisObj, us.fIterator.hasNext());
    }

    public static Scriptable jsFunction_next(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPIterator us = (IPIterator) thisObj;
        // The element goes through IPAddressV4's jsConstructor and resolve, so a null element is
        // rejected there with "Invalid IP".
        return RhinoUtils.get().construct(IPAddressV4.CLASS_NAME, new Object[] {
            us.fIterator.next()});
    }

    public static Object jsFunction_valueOf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPIterator us = (IPIterator) thisObj;
        // Conversion to a primitive yields whether more elements remain, without advancing the
        // iterator.
        return (new Boolean(us.fIterator.hasNext()));
    }

    public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPIterator us = (IPIterator) thisObj;
        return "hasNext: " + us.fIterator.hasNext();
    }

    @Override
    public String getClassName() {
        return CLASS_NAME;
    }
}
