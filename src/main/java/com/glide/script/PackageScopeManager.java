/*
 * A process-wide singleton registry that maps scope names to their JavaScript level, seeded with
 * the global and sandbox scopes at the traditional level. getPackageScope records a name and
 * fetches the scope object from RhinoEnvironment, while isScope and getAllScopeNames answer from
 * the map alone.
 */
package com.glide.script;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.IPackageScope;

public class PackageScopeManager {
    private final ConcurrentHashMap<String, ARhinoScope.JSLevel> fScopes =
            new ConcurrentHashMap<String, ARhinoScope.JSLevel>();

    private PackageScopeManager() {
        fScopes.put(IScriptConstants.RHINO_GLOBAL, ARhinoScope.JSLevel.SN_TRADITIONAL);
        fScopes.put(IScriptConstants.RHINO_SANDBOX, ARhinoScope.JSLevel.SN_TRADITIONAL);
    }

    private static final PackageScopeManager INSTANCE = new PackageScopeManager();

    public static PackageScopeManager get() {
        return INSTANCE;
    }

    public IPackageScope getPackageScope(String name, ARhinoScope.JSLevel jsLevel) {
        // putIfAbsent keeps the first level recorded for a name, while the scope object is given
        // jsLevel on every call; addScopeName overwrites instead.
        fScopes.putIfAbsent(name, jsLevel);
        IPackageScope pkgScope = RhinoEnvironment.getScope(name, true);
        if (pkgScope instanceof RhinoScope)
            ((RhinoScope) pkgScope).setJSLevel(jsLevel);
        return pkgScope;
    }

    public ARhinoScope.JSLevel getJSLevel(String scopeName) {
        return fScopes.get(scopeName);
    }

    public void addScopeName(String name, ARhinoScope.JSLevel jsLevel) {
        fScopes.put(name, jsLevel);
    }

    public boolean isScope(String name) {
        // ConcurrentHashMap rejects null keys, so a null name is answered here instead of being
        // looked up.
        if (name == null) return false;
        return fScopes.containsKey(name);
    }

    List<String> getAllScopeNames() {
        return Collections.list(fScopes.keys());
    }

}
