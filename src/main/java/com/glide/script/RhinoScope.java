/*
 * Serves as a named Rhino scope that also acts as a package scope. get hands the name Packages to
 * getPackage, which builds the top-level Java package object once from a fixed list of package
 * names and a fresh class loader. That object is then cached in a static field shared by every
 * RhinoScope, while other names go to the parent lookup. has adds a second chance: when the direct
 * check fails, each scope handler may claim the name and the lookup is retried. logClasses walks
 * the cached package tree for diagnostics.
 */
package com.glide.script;

import com.glide.GlideRhinoClassLoader;
import com.glide.script.api.GlideScriptable;
import com.glide.util.Log;

import java.net.URL;
import java.util.ArrayList;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.NativeJavaPackage;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A <code>RhinoScope</code> is implemented as a scope in the Rhino framework.
 * Please see <a
 * href="http://www.mozilla.org/rhino/apidocs/org/mozilla/javascript/Scriptable.html"
 * >this brief introduction to the scope model</a> for more information.
 */

@GlideScriptable(name = "GlideRhinoScope")
public class RhinoScope extends ARhinoScope implements IPackageScope {

	public static final String GLIDE_RHINO_SCOPE_STATIC_PACKAGES = "glide.rhino_scope.static_packages";
	private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances once set; getPackage checks it before the per-instance field.
     */
    private static NativeJavaPackage fStaticJavaPackage;
    
    private NativeJavaPackage fJavaPackage; // the top level Packages object
    
    public RhinoScope(String name) {
        super(name);
    }

    public RhinoScope(String name, String displayName) {
        super(name, displayName);
    }
    
    @Override
    public Object get(String name, Scriptable start) {
        Object o;
        if ("Packages".equals(name)) {
            o = getPackage(start);
        } else {
        	o = super.get(name, start);
        }
        return o;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        if (super.has(name, start))
            return true;
        // A handler's found can bind the name into this scope, as RhinoScopeHandler.isPackageScope
        // does, so super.get is retried and only a value other than NOT_FOUND counts.
        ArrayList handlers = getScopeHandlers();
        for (int i = 0; i < handlers.size(); i++) {
            RhinoScopeHandler handler = (RhinoScopeHandler) handlers.get(i);
            if (handler.found(name, start)) {
                Object answer = super.get(name, start);
                if (answer != Scriptable.NOT_FOUND) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected ArrayList getScopeHandlers() {
        return RhinoEnvironment.getScopeHandlers();
    }

    private static final String[] fGlidePackages = { "java.lang", "java.util",
            "com.glide.sys.util", "com.glide.sys.ui", "com.glide.sys.security",
            "com.glide.sys.cache", "com.glide.util",
            "com.glide.ui.jelly.tags.form", "com.glide.db.domain",
            "com.glide.labels", "com.glide.glideobject", "com.glide.ui.action",
            "com.glide.database_views", "com.glide.script.system",
            "com.glide.choice", "com.dorrerio.home", "com.db.pool", "com.glide.currency"};

    protected Object getPackage(Scriptable start) {
    	// After the first build every scope returns this same object, so the class loader and
    	// start scope of that first call serve all later ones.
    	if (fStaticJavaPackage != null) {
    		return fStaticJavaPackage;
    	}
        if (fJavaPackage != null) {
            return fJavaPackage;
        }
        ClassLoader loader = getClassLoaderInstance();
        fJavaPackage = RhinoShim.initJavaTopPackage(loader, start,
                fGlidePackages);
        fStaticJavaPackage = fJavaPackage;
        return fJavaPackage;
    }

    private ClassLoader getClassLoaderInstance() {
        // Has no URLs of its own, delegates to the thread's context class loader, and is given the
        // environment's proxy classes.
        GlideRhinoClassLoader gcl = new GlideRhinoClassLoader(new URL[0], Thread
                .currentThread().getContextClassLoader());
        gcl.setProxyClasses(RhinoEnvironment.getProxyClasses());
        return gcl;
    }

    @GlideScriptable
    public static void logClasses() {
    	// Reports a count of zero without walking when Packages has never been built.
    	int classCount = fStaticJavaPackage == null ? 0 : logClasses("", fStaticJavaPackage, 0);
    	Log.info("Class count: " + classCount);
    }
    
    /**
     * Recurses into sub-packages with the prefix extended by the id and a dot, so "java", then
     * "lang", then "String" logs "Class: java.lang.String"; only non-package entries add to the
     * count, and ids that are not strings are skipped.
     */
    private static int logClasses(String packageName, ScriptableObject javaPackage, int classCount) {
        Object[] ids = javaPackage.getAllIds();

        for (int i = 0; i < ids.length; ++i) {
        	if (!(ids[i] instanceof String)) {
        		continue;
        	}
        	
        	String name = (String) ids[i];
        	Object o = javaPackage.get(name, javaPackage);
        	if (o instanceof NativeJavaPackage) {
        		
        		classCount = logClasses(packageName + name + ".", (ScriptableObject) o, classCount);
        	} else {
        		Log.info("Class: " + packageName + name);
        		classCount++;
        	}
        }
        return classCount;
    }
}
