/*
 * A plain Rhino object that serves as a package scope under the fixed name PackageVariables; it
 * has no feature set, so asking for one throws IllegalStateException.
 */
package com.glide.script;

import org.mozilla.javascript.IFeatureSet;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.NativeObject;

public class PackageVariables extends NativeObject implements IPackageScope {

    private static final long serialVersionUID = 1L;

    @Override
    public String getScopeName() {
        return "PackageVariables";
    }

    public String getScopeDisplayName() {
        return getScopeName();
    }

    @Override
    public IFeatureSet getRhinoFeatureSet() {
        throw new IllegalStateException("getRhinoFeatureSet called on Package variables scope object");
    }
}
