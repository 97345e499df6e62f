/*
 * Scope handlers let RhinoScope.has resolve missing names; isPackageScope binds a known package
 * scope into the target scope so the retried lookup finds it.
 */
package com.glide.script;

import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.Scriptable;

public abstract class RhinoScopeHandler {
	
    public abstract boolean found(String name, Scriptable start);
    
    protected boolean isPackageScope(String name, IPackageScope targetScope) {
        PackageScopeManager psm = PackageScopeManager.get();
        
        if (psm.isScope(name)) {
            IPackageScope scope = RhinoEnvironment.getScope(name, true);
            targetScope.put(name, targetScope, scope);
            return true;
        }
        return false;
    }
}
