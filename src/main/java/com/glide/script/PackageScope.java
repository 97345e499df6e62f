/*
 * A named scope for scoped applications that sets its own object metadata when it is constructed
 * and filters every lookup. The name Packages is always refused. A value found by the parent
 * lookup is refused when it is a wrapped Java object, unless it is a wrapped Java array or
 * implements IScopedApi. Rhino is given the scope name as its class name.
 */
package com.glide.script;

import com.glide.script.fencing.IScopedApi;

import java.util.ArrayList;

import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class PackageScope extends RhinoScope implements IPackageScope {
    public PackageScope(String name) {
        super(name);
        RhinoObjectMeta.setPackageScopeObjectMeta(this);
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (name.equals("Packages")) throw new SecurityException(
                "Use of Packages calls is not permitted in scoped applications");

        Object answer = super.get(name, start);
        if (shouldAllow(name, answer))
            return answer;

        throw new SecurityException("Invalid object in scoped script: " + answer);
    }

    private boolean shouldAllow(String name, Object o) {
        // NOT_FOUND and plain script values are not NativeJavaObject instances, so they pass.
        return !((o instanceof NativeJavaObject) && !(o instanceof IScopedApi) && !(o instanceof NativeJavaArray));
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected ArrayList getScopeHandlers() {
        return RhinoEnvironment.getPackageScopeHandlers();
    }

    @Override
    public String getClassName() {
        return this.getScopeName();
    }
}
