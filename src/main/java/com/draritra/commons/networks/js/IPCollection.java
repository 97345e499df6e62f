/*
 * Exposes any Java IPCollection to Rhino scripts as the host class "IPCollection". Scripts get one
 * by passing a Java collection to the constructor, or through the static factories for an empty
 * IPMetaCollection or IPList, which go through that same constructor. contains and add take their
 * address argument through IPAddressV4.resolve, so Java addresses, script address wrappers and
 * address strings are all accepted. The read-only properties summary, behavior and midServer come
 * only from collection kinds that support them and are null otherwise. iterator returns a script
 * IPIterator over the wrapped collection.
 */
package com.draritra.commons.networks.js;

import com.glide.script.RhinoUtils;
import com.draritra.commons.networks.IPIncludeExcludeCollection;
import com.draritra.commons.networks.IPList;
import com.draritra.commons.networks.IPMetaCollection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class IPCollection extends ScriptableObject {

    public static final String CLASS_NAME = "IPCollection";
    private static final long serialVersionUID = -2720851815202406817L;

    /**
     * Assigned by jsConstructor; the other members dereference it without a null check.
     */
    private com.draritra.commons.networks.IPCollection fIPCollection;

    public static IPCollection jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        // Only a Java IPCollection is accepted; a script IPCollection wrapper fails the instanceof
        // test and throws.
        if (args == null || args.length == 0 || !(args[0] instanceof com.draritra.commons.networks.IPCollection)) {
            throw new IllegalArgumentException("Must have at least one argument and it"
                + " must be an instance of com.draritra.commons.networks.IPCollection");
        }
        IPCollection result = new IPCollection();
        result.fIPCollection = (com.draritra.commons.networks.IPCollection) args[0];
        return result;
    }

    /**
     * Returns an empty IPMetaCollection.
     */
    public static Scriptable jsStaticFunction_newIPMetaCollection(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // Routing through construct runs jsConstructor, so the new Java collection becomes
        // fIPCollection of the returned wrapper.
        return RhinoUtils.get().construct(IPCollection.CLASS_NAME, new Object[] {
            new IPMetaCollection()});
    }

    /**
     * Returns an empty IPList.
     */
    public static Scriptable jsStaticFunction_newIPListCollection(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        return RhinoUtils.get().construct(IPCollection.CLASS_NAME, new Object[] {
            new IPList()});
    }

    public static Scriptable jsFunction_contains(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        com.draritra.commons.networks.IPAddressV4 ip = null;

        // The assignment inside the condition resolves args[0] once; an empty call or an
        // unresolvable value answers false instead of throwing.
        if (args == null || args.length == 0 || (ip = IPAddressV4.resolve(args[0])) == null) {
            return RhinoUtils.get().newBoolean(cx, thisObj, false);
        }

        IPCollection us = (IPCollection) thisObj;
        return RhinoUtils.get().newBoolean(cx, thisObj, us.fIPCollection.contains(ip));
    }

    /**
     * Returns a script boolean telling whether something was added: an IPList takes one address,
     * an IPMetaCollection takes one collection, and every other collection kind refuses.
     */
    public static Scriptable jsFunction_add(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if (args == null || args.length == 0) {
            return RhinoUtils.get().newBoolean(cx, thisObj, false);
        }

        IPCollection us = (IPCollection) thisObj;
        // Checked before the meta case, so an IPList receives addresses rather than collections.
        if (us.fIPCollection instanceof IPList) {
            com.draritra.commons.networks.IPAddressV4 ip = null;
            if (args == null || args.length == 0 || (ip = IPAddressV4.resolve(args[0])) == null) {
                return RhinoUtils.get().newBoolean(cx, thisObj, false);
            }
            IPList ipl = (IPList) us.fIPCollection;
            ipl.add(ip);
            return RhinoUtils.get().newBoolean(cx, thisObj, true);
        }
        if (!(us.fIPCollection instanceof IPMetaCollection)) {
            return RhinoUtils.get().newBoolean(cx, thisObj, false);
        }
        // A Java collection is added as it is, while a script wrapper is first unwrapped to its
        // Java collection.
        if (args[0] instanceof com.draritra.commons.networks.IPCollection) {
            ((IPMetaCollection) us.fIPCollection).add((com.draritra.commons.networks.IPCollection) args[0]);
        } else if (args[0] instanceof IPCollection) {
            ((IPMetaCollection) us.fIPCollection).add(((IPCollection) args[0]).fIPCollection);
        } else {
            // only IP collections (Java or JavaScript) can be added to a meta collection.
            return RhinoUtils.get().newBoolean(cx, thisObj, false);
        }
        return RhinoUtils.get().newBoolean(cx, thisObj, true);
    }

    public static Scriptable jsFunction_iterator(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPCollection us = (IPCollection) thisObj;
        // Each call starts a fresh Java iterator from the wrapped collection.
        return RhinoUtils.get().construct(IPIterator.CLASS_NAME, new Object[] {
            us.fIPCollection.iterator()});
    }
    
    // END --------------- Static js functions

    // BEGIN js properties and methods.
    public Scriptable jsGet_size() {
        return RhinoUtils.get().newNumber(Context.getCurrentContext(), this, fIPCollection.size());
    }

    public Scriptable jsGet_summary() {
        // Only include/exclude collections carry a summary; any other kind gives null.
        if (!(fIPCollection instanceof IPIncludeExcludeCollection)) {
            return null;
        }
        IPIncludeExcludeCollection ipiec = (IPIncludeExcludeCollection) fIPCollection;
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, ipiec.getSummary());
    }

    public Scriptable jsGet_behavior() {
        String behavior = null;
        // Include/exclude and meta collections both report behavior; any other kind returns null
        // rather than a string.
        if (fIPCollection instanceof IPIncludeExcludeCollection) {
            behavior = ((IPIncludeExcludeCollection) fIPCollection).getBehavior();
        } else if (fIPCollection instanceof IPMetaCollection) {
            behavior = ((IPMetaCollection) fIPCollection).getBehavior();
        } else {
            return null;
        }
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, behavior);
    }

    public Scriptable jsGet_midServer() {
        String midServer = null;
        if (fIPCollection instanceof IPIncludeExcludeCollection) {
            midServer = ((IPIncludeExcludeCollection) fIPCollection).getMIDServer();
        } else if (fIPCollection instanceof IPMetaCollection) {
            midServer = ((IPMetaCollection) fIPCollection).getMIDServer();
        } else {
            return null;
        }
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, midServer);
    }

    public static Object jsFunction_valueOf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPCollection us = (IPCollection) thisObj;
        // When a script converts the wrapper to a primitive value, it gets the collection's size.
        return new Integer(us.fIPCollection.size());
    }

    public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        IPCollection us = (IPCollection) thisObj;
        return "IP collection size: " + us.fIPCollection.size();
    }

    // END js properties and methods

    // BEGIN -------------------------- Non js methods
    public com.draritra.commons.networks.IPCollection getIPCollection() {
        // Lets Java code retrieve the wrapped collection after a script has built or filled it.
        return this.fIPCollection;
    }

    @Override
    public String getClassName() {
        return CLASS_NAME;
    }
}
