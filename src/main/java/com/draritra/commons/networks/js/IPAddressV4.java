/*
 * Exposes the Java IPAddressV4 to Rhino scripts as the host class "IPAddressV4", with Rhino
 * picking up members by their jsConstructor, jsStaticFunction_, jsFunction_ and jsGet_ prefixes.
 * Each entry point passes its argument through resolve, which accepts a Java address, another
 * script wrapper, or any object whose string form parses as an address. The constructor throws on
 * an unusable argument, while the static get returns null instead. The instance methods read fIP
 * and convert results to script strings and booleans through RhinoUtils.
 */
package com.draritra.commons.networks.js;

import com.glide.script.RhinoUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

//IPv4
public final class IPAddressV4 extends ScriptableObject {

    private static final long serialVersionUID = 2386016627350555970L;
    public static final String CLASS_NAME = "IPAddressV4";

    /**
     * The wrapped Java address; it is null when the no-argument constructor is used.
     */
    private final com.draritra.commons.networks.IPAddressV4 fIP;

    // BEGIN -------------------------- Static js functions
    public static IPAddressV4 jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        // Only args[0] is used; further arguments are ignored.
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("Must supply at least one argument");
        }
        com.draritra.commons.networks.IPAddressV4 ip = resolve(args[0]);
        if (ip == null) {
            throw new IllegalArgumentException("Invalid IP: " + args[0]);
        }
        return new IPAddressV4(ip);
    }
    
    /**
     * Lenient script-side factory: missing or unresolvable arguments give null rather than an
     * exception.
     */
    public static Scriptable jsStaticFunction_get(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        com.draritra.commons.networks.IPAddressV4 ip = null;

        if (args == null || args.length == 0) {
            return null;
        }

        ip = resolve(args[0]);

        if (ip == null) {
            return null;
        }
        // construct goes back through jsConstructor with the already-resolved Java address, which
        // resolve passes through unchanged.
        return ip == null ? null
                : (IPAddressV4) RhinoUtils.get().construct(IPAddressV4.CLASS_NAME, new Object[] { ip });
    }
    
    public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // thisObj is cast directly, so calling this on another kind of script object throws
        // ClassCastException.
        IPAddressV4 us = (IPAddressV4) thisObj;
        return us.fIP.toString();
    }
    // END ---------------------------- End Static js functions

    // BEGIN ---------------------------- constructors and helper methods
    public static com.draritra.commons.networks.IPAddressV4 resolve(Object ipo) {
        boolean isJavaScriptIP = (ipo instanceof IPAddressV4);
        boolean isJavaIP = (ipo instanceof com.draritra.commons.networks.IPAddressV4);
        com.draritra.commons.networks.IPAddressV4 ip = null;

        // Java instances are used as they are and script wrappers are unwrapped; only other
        // non-null values are converted through their string form, such as a script string holding
        // an address.
        if (isJavaIP) {
            ip = (com.draritra.commons.networks.IPAddressV4) ipo;
        } else if (isJavaScriptIP) {
            ip = ((IPAddressV4) ipo).fIP;
        } else {
            if (ipo != null) {
                // The result is returned as given, and the callers above treat null as "not an
                // address".
                ip = com.draritra.commons.networks.IPAddressV4.getIPAddressV4Instance(ipo.toString());
            }
        }
        return ip;
    }

    public IPAddressV4(com.draritra.commons.networks.IPAddressV4 ip) {
        fIP = ip;
    }

    /**
     * Leaves fIP null; jsFunction_isValid reads fIP without dereferencing it, while the other
     * instance methods here call methods on it.
     */
    public IPAddressV4() {
        fIP = null;
    }

    @Override
    public String getClassName() {
        return CLASS_NAME;
    }

    // END ---------------------------- constructors and helper methods

    // BEGIN js properties and methods.

    public Scriptable jsGet_ip() {
        // Same value as jsFunction_getIP, offered as a property for scripts that read ip directly.
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, fIP.getAddressAsString());
    }
    
    public Scriptable jsFunction_getAddressClass() {
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, fIP.getIPAddressClass());
    }
    
    public Scriptable jsFunction_isPublicAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isPublicAddress());
    }
    
    public Scriptable jsFunction_isPrivateAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isPrivateAddress());
    }

    public Scriptable jsFunction_isReservedAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isReservedAddress());
    }

    public Scriptable jsFunction_isLinkLocalAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isLinkLocalAddress());
    }

    public Scriptable jsFunction_isLocalhost() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isLocalhost());
    }
    
    public Scriptable jsFunction_isUnicastAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isUnicastAddress());
    }
    
    public Scriptable jsFunction_isMulticastAddress() {
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP.isMulticastAddress());
    }
    
    public Scriptable jsFunction_getIP() {
        return RhinoUtils.get().newString(Context.getCurrentContext(), this, fIP.getAddressAsString());
    }
    
    public Scriptable jsFunction_isValid() {
        // Reports only whether an address is wrapped; it is false for objects made by the
        // no-argument constructor.
        return RhinoUtils.get().newBoolean(Context.getCurrentContext(), this, fIP != null);
    }
    //END js properties and methods
}
