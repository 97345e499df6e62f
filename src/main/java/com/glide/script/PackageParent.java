/*
 * A Rhino scope that uses the package scope handlers and turns a failed lookup into a
 * SecurityException when the missing name does exist in the global namespace scope, hinting that a
 * global qualifier was left off.
 */
package com.glide.script;

import java.util.ArrayList;

import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.Scriptable;

public class PackageParent extends RhinoScope implements IPackageScope {
    private static final long serialVersionUID = 7886872370794916557L;

    @Override
    @SuppressWarnings("rawtypes")
    protected ArrayList getScopeHandlers() {
        return RhinoEnvironment.getPackageScopeHandlers();
    }

    public PackageParent(String name) {
        super(name);
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object o = super.get(name, start);
        if (o == Scriptable.NOT_FOUND && isObjectInGlobal(name)) {
            throw new SecurityException(name + " undefined, maybe missing global qualifier");
        }
        return o;
    }

    private boolean isObjectInGlobal(String name) {
        IPackageScope globalNS = RhinoEnvironment.getScope(IScriptConstants.GLOBAL_NS, false);
        // With no global scope, or when the global lookup itself is refused, the name counts as
        // absent and get returns NOT_FOUND.
        if (globalNS == null) return false;
        Object o = null;
        try {
            o = globalNS.get(name, globalNS);
        } catch (SecurityException se) {
            return false;
        }
        return o != Scriptable.NOT_FOUND;
    }
}
