/*
 * A package scope whose lookups read from the sandbox object when a sandboxed script is running
 * and from the global object otherwise, never from its own properties. A found value is returned
 * only when it is a Scriptable whose metadata marks it as a global script, script include or
 * dynamic function; anything else raises a SecurityException, as does the name Packages.
 */
package com.glide.script;

import com.glide.util.EmptyArrayList;

import java.util.ArrayList;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.Scriptable;

public class PackageRhinoGlobalScope extends PackageScope implements IPackageScope {
    private static final long serialVersionUID = 1L;

    public PackageRhinoGlobalScope(String name) {
        super(name);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected ArrayList getScopeHandlers() {
        // No scope handlers apply to this scope, unlike PackageScope, which uses the package scope
        // handlers.
        return EmptyArrayList.get();
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (name.equals("Packages")) throw new SecurityException(
                "Use of Packages calls is not permitted in scoped applications");
        Object o = (RhinoEnvironment.inSandbox()) ? RhinoEnvironment.getSandboxObject().get(name, start) : RhinoEnvironment
                .getGlobalObject().get(name, start);

        if (shouldAllow(o))
            return o;

        throw new SecurityException("Invalid object in scoped script: " + o);
    }

    private boolean shouldAllow(Object o) {
        // A missing name passes through as NOT_FOUND, so the ordinary undefined handling applies.
        if (o == Scriptable.NOT_FOUND) return true;
        if (!(o instanceof Scriptable)) return false;
        RhinoObjectMeta meta = (RhinoObjectMeta) RhinoShim.getObjectMetaData((Scriptable) o);
        if (meta == null) return false;

        return meta.isGlobalScript() || meta.isScriptInclude() || meta.isDynamicFunction();
    }
}
