/*
 * Records what kind of script object a Rhino value is, its access, whether client code may call it
 * and which package scope it belongs to, and attaches that record to objects through
 * RhinoShim.setObjectMeta. Each static set...Meta helper builds one record with a fixed Type and
 * attaches it. Readers such as RhinoSandboxScope fetch the record back with
 * RhinoShim.getObjectMeta and test it with the is... predicates. The scope stays null unless a
 * helper or the four-argument constructor sets it.
 */
package com.glide.script;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.IObjectMeta;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Object representing metadata about Rhino objects.
 */
public class RhinoObjectMeta implements IObjectMeta {

	/**
	 * Kind of object; every is... predicate below is an identity comparison against this value.
	 */
	private Type fType;
	private Access fAccess;
	/**
	 * The constructors never set this, so it stays false until setClientCallable is called.
	 */
	private boolean fIsClientCallable;
	/**
	 * Null unless set by the four-argument constructor or setScope; setStandardObjectMeta and
	 * setGlideDescriptorObjectMeta leave it null.
	 */
	private String fScope;
	private String fName;

	/**
	 * The text given to each constant is what toString returns, and so what shows up in
	 * RhinoObjectMeta.toString and in the sandbox's log source; for example SCRIPT_INCLUDE_OBJECT
	 * prints as "script include".
	 */
	public enum Type { 
		STANDARD_OBJECT ("standard object"),
		GLIDEDESCRIPTOR ("glide descriptor"), 
		PACKAGE_SCOPE   ("package scope"),
		SCRIPT_INCLUDE_FUNCTION ("script include function"),
		PROTOTYPE_SERVER ("prototype server"),
		GLOBAL_SCRIPT ("global script"),
		DYNAMIC_FUNCTION ("dynamic function"),
		SCRIPTABLE_OBJECT ("scriptable object"),
		GLIDESCRIPTABLE ("GlideScriptable"),
		SCOPED_API ("ScopedApi"),
		NATIVE_JAVA_OBJECT ("NativeJavaObject"),
		BUSINESS_RULE ("Business Rule"),
		DEFERRED_CLASS_NAMESPACE ("DeferredClassNamespace"),
		SCRIPT_INCLUDE_OBJECT ("script include"),
		WORKFLOW_ACTIVITY ("legacy workflow activity"),
		ORCHESTRATION_RUNSCRIPT_ACTIVITY ("orchestration runscript activity"),
		UI_ACTION ("ui action"),
		TRANSFORMER_SCRIPT("transformer script"),
		UI_PAGE ("ui page"),
		SCRIPTLET ("scriptlet");

		private String fValue;
		
		private Type(String v) {
			fValue = v;
		}
		
		public String toString() {
			return fValue;
		}
	}
	
	public enum Access {
		PUBLIC("public"), PACKAGE_PRIVATE("package_private");
		
		private String fValue;
		
		private Access(String v) {
			fValue = v;
		}
		public String toString() {
			return fValue;
		}
		/**
		 * Matching is exact and case-sensitive, and everything else falls back to PUBLIC:
		 * get("package_private") gives PACKAGE_PRIVATE, while get("PACKAGE_PRIVATE"),
		 * get("private") and get(null) all give PUBLIC.
		 */
		public static Access get(String s) {
			if (PACKAGE_PRIVATE.toString().equals(s))
				return PACKAGE_PRIVATE;
			
			return PUBLIC;
		}
	}
	
	/**
	 * Takes access as text and maps it through Access.get, so unrecognized or null text yields a
	 * public object.
	 */
	public RhinoObjectMeta(String name, Type type, String access) {
		this(name, type, Access.get(access));
	}
	public RhinoObjectMeta(String name, Type type, Access access) {
		fName = name;
		fType = type;
		fAccess = access;
	}
	public RhinoObjectMeta(String name, Type type, Access access, String scope) {
		this(name, type, access);
		fScope = scope;
	}
	
	/**
	 * Only PUBLIC counts; PACKAGE_PRIVATE is the sole other value.
	 */
	public boolean isPublic() {
		return fAccess == Access.PUBLIC;
	}
	
	public boolean isClientCallable() {
		return fIsClientCallable;
	}
	
	public void setClientCallable(boolean cc) {
		fIsClientCallable = cc;
	}
	
	public boolean isStandardObject() {
		return fType == Type.STANDARD_OBJECT;
	}
	
	public boolean isScriptIncludeFunction() {
		return fType == Type.SCRIPT_INCLUDE_FUNCTION;
	}
	
	public boolean isScriptIncludeObject() {
		return fType == Type.SCRIPT_INCLUDE_OBJECT;
	}
	
	/**
	 * True for either script include type, whether function or object.
	 */
	public boolean isScriptInclude() {
		return isScriptIncludeFunction() || isScriptIncludeObject();
	}
	
	public boolean isPrototypeServer() {
		return fType == Type.PROTOTYPE_SERVER;
	}

	public boolean isGlobalScript() {
		return fType == Type.GLOBAL_SCRIPT;
	}
	
	public boolean isGlideScriptable() {
		return fType == Type.GLIDESCRIPTABLE;
	}
	
    public boolean isDynamicFunction() {
        return fType == Type.DYNAMIC_FUNCTION;
    }

    public boolean isScopedApi() {
    	return fType == Type.SCOPED_API;
    }
    
    public boolean isScriptableObject() {
    	return fType == Type.SCRIPTABLE_OBJECT;
    }

    public boolean isNativeJavaObject() {
    	return fType == Type.NATIVE_JAVA_OBJECT;
    }
    
    public boolean isScriptlet() {
        return fType == Type.SCRIPTLET;
    }

    /**
     * Joins access, type and name with single spaces; for example name Foo, SCRIPTABLE_OBJECT and
     * PUBLIC give "public scriptable object Foo".
     */
    public String toString() {
		return fAccess.toString() + " " + fType.toString() + " " + fName;
	}
	
	public void setScope(String scope) {
		fScope = scope;
	}
	
	public String getName() {
		return fName;
	}
	
	public String getScope() {
		return fScope;
	}
	
	public Type getType() {
		return fType;
	}
	
	public Access getAccess() {
	    return fAccess;
	}
	
	/**
	 * Groups the four types that describe Java-backed objects; script includes, standard objects
	 * and all the other types return false.
	 */
	public boolean isJavaApi() {
	    return isGlideScriptable() ||
	           isScriptableObject() ||
	           isScopedApi() ||
	           isNativeJavaObject();
	}
	
	/**
	 * Sets object metadata for a scriptable object.  As a general
	 * rule this should be set as early as possible when objects are first instantiated.
	 * 
	 * @param scope (used only to get at package scope name)
	 * @param so the object requiring metadata
	 * @param access access of the object
	 */
	public static void setScriptableObjectMeta(Scriptable scope, ScriptableObject so, Access access, boolean isClientCallable) {
		// Scopes that are not package scopes are skipped without attaching anything, so the object
		// keeps whatever metadata it already had.
		if (!(scope instanceof IPackageScope))
			return;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		// The metadata name is the object's Rhino class name rather than a variable name, and the
		// type is always SCRIPTABLE_OBJECT.
		RhinoObjectMeta objectMeta = new RhinoObjectMeta(so.getClassName(), Type.SCRIPTABLE_OBJECT, access);
		
		objectMeta.setScope(pkgScope.getScopeName());
		objectMeta.setClientCallable(isClientCallable);
		RhinoShim.setObjectMeta(so, objectMeta);
	}
	
	/**
	 * Assigns metadata to a function instance within a script include.  This can be called
	 * once, at time of creation.  If called twice, metadata is ignored.
	 * 
	 * @param pkgScope the package scope that this function is added to as a variable
	 * @param name the name of the function
	 * @param obj the function object
	 * @param access the access of this function (anything other than package_private is public)
	 */
	public static void setScriptIncludeMeta(IPackageScope pkgScope, String name, Object obj, String access, boolean isClientCallable) {
		// Values that are not ScriptableObject instances, null included, receive no metadata.
		if (!(obj instanceof ScriptableObject))
			return;
		
		ScriptableObject so = (ScriptableObject) obj;
		
		if (RhinoShim.getObjectMeta(so) != null) // don't overwrite
			return;
		
		RhinoObjectMeta objectMeta = new RhinoObjectMeta(name, Type.SCRIPT_INCLUDE_FUNCTION, Access.get(access));
		objectMeta.setScope(pkgScope.getScopeName());
		objectMeta.setClientCallable(isClientCallable);
		RhinoShim.setObjectMeta(so, objectMeta);
	}

	/**
	 * Assigns public, client callable prototype server metadata to a scriptable object.
	 * 
	 * @param pkgScope the package scope that this object is added to as a variable
	 * @param name the name of the object
	 * @param obj the object
	 */
	public static void setPrototypeServerMeta(IPackageScope pkgScope, String name, Object obj) {
		// Anything that is not Scriptable is skipped; unlike setScriptIncludeMeta, there is no
		// check for existing metadata before attaching.
		if (!(obj instanceof Scriptable))
			return;
		
		Scriptable s = (Scriptable) obj;
		RhinoObjectMeta objectMeta = new RhinoObjectMeta(name, Type.PROTOTYPE_SERVER, Access.PUBLIC);
		objectMeta.setScope(pkgScope.getScopeName());
		objectMeta.setClientCallable(true);
		RhinoShim.setObjectMeta(s, objectMeta);
	}
	
	/**
	 * Access is fixed to PUBLIC here; only the name, scope and client-callable flag vary.
	 */
	public static void setGlideScriptableMeta(IPackageScope pkgScope, String name, org.mozilla.javascript.Scriptable obj, boolean isClientCallable) {
		RhinoObjectMeta meta = new RhinoObjectMeta(name, Type.GLIDESCRIPTABLE, Access.PUBLIC);
		meta.setClientCallable(isClientCallable);
		meta.setScope(pkgScope.getScopeName());
		RhinoShim.setObjectMeta(obj, meta);
	}
	
	/**
	 * Standard objects get no scope, so getScope returns null for them, and they are always client
	 * callable.
	 */
	public static void setStandardObjectMeta(String name, org.mozilla.javascript.Scriptable obj) {
		RhinoObjectMeta meta = new RhinoObjectMeta(name, Type.STANDARD_OBJECT, Access.PUBLIC);
		meta.setClientCallable(true);
		RhinoShim.setObjectMeta(obj, meta);
	}

    public static void setGlideDescriptorObjectMeta(String name, org.mozilla.javascript.Scriptable obj) {
        RhinoObjectMeta meta = new RhinoObjectMeta(name, Type.GLIDEDESCRIPTOR, Access.PUBLIC);
        meta.setClientCallable(true);
        RhinoShim.setObjectMeta(obj, meta);        
    }

    /**
     * The package scope labels itself: its own scope name serves as both the name and the scope of
     * the record attached to it.
     */
    public static void setPackageScopeObjectMeta(IPackageScope pkgScope) {
        RhinoObjectMeta meta = new RhinoObjectMeta(pkgScope.getScopeName(), Type.PACKAGE_SCOPE, Access.PUBLIC);
        meta.setClientCallable(true);
        meta.setScope(pkgScope.getScopeName());
        RhinoShim.setObjectMeta(pkgScope, meta);  
    }
    
    /**
     * Scoped APIs are client callable while native Java objects in the next helper are not; both
     * are public and share assignPublicRhinoObjectMeta.
     */
    public static void setScopedApiObjectMeta(String scopeName, String objName, Scriptable obj) {
    	assignPublicRhinoObjectMeta(scopeName, objName, Type.SCOPED_API, true, obj);
    }
    
    public static void setNativeJavaObjectObjectMeta(String scopeName, String objName, Scriptable obj) {
    	assignPublicRhinoObjectMeta(scopeName, objName, Type.NATIVE_JAVA_OBJECT, false, obj);
    }
    
    /**
     * Deferred class namespaces are not tied to a single package scope, so the scope name is the
     * fixed string "all".
     */
    public static void setDeferredClassNamespaceObjectMeta(String namespaceName, Scriptable obj) {
        String scopeName = "all";
        assignPublicRhinoObjectMeta(scopeName, namespaceName, Type.DEFERRED_CLASS_NAMESPACE, true, obj);
    }

    /**
     * Shared builder for the helpers that receive the scope name as a string rather than from an
     * IPackageScope; access is always PUBLIC.
     */
    private static void assignPublicRhinoObjectMeta(String scopeName, String objName, Type type, boolean isClientCallable, Scriptable obj) {
        RhinoObjectMeta meta = new RhinoObjectMeta(objName, type, Access.PUBLIC);
        meta.setClientCallable(isClientCallable);
        meta.setScope(scopeName);
        RhinoShim.setObjectMeta(obj, meta);
    }
}
