package com.glide.script;

import com.glide.script.api.GlideScriptable;
import com.glide.util.GlideProperty;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Utility class for setting and retrieving variables from the Rhino environment, which 
 * is stored in ThreadLocals of the current Rhino Context.
 */
@GlideScriptable(name="RhinoEnvironment")
public class RhinoEnvironment implements IScriptConstants {

	private static final GlideProperty fUseSNObjects = new GlideProperty("glide.rhino.use_sn_objects", true);
	private static final GlideProperty fUseSandbox = new GlideProperty("glide.script.use.sandbox");

	private static final HashMap fProxyClasses = new HashMap();
	private static final ArrayList fHandlers = new ArrayList();
	private static final ArrayList fSandboxHandlers = new ArrayList();
	private static final ArrayList fPackageScopeHandlers = new ArrayList();
	
	static {
		// The root is registered with ScriptableObject before its standard objects are built. The
		// legacy feature set becomes the default for every Context created afterwards.
		RootRhinoScope rootScope = new RootRhinoScope("ROOT_RHINO_SCOPE");
		Context cx = Context.enter();
		try {
			RhinoShim.setDefaultFeatureSet(RhinoShim.getLegacyFeatureSet(cx));
			RhinoShim.setRoot(rootScope);
			initStandardObjects(cx, rootScope);
		} finally {
			Context.exit();
		}
	}

	static class RootRhinoScope extends RhinoScope {
		private static final long serialVersionUID = 1L;
		public RootRhinoScope(String name) { super(name); }
	}

    /**
     * Initializes the Rhino environment.  The current thread's Rhino Context will
     * be initialized with global and package-parent objects.  Always call
     * this method before using Rhino.
     */
    public static Scriptable createEnvironment() {
		// This enter is not exited here, so every call raises the thread's enter count by one.
		Context cx = Context.enter();
		
		//Global scope
		RhinoScope globalScope = new RhinoScope("rhino.global", "global");
		Scriptable s = initStandardObjects(cx, globalScope);
		setGlobalObject(s);

		// Package scopes
		createBasePackageScopes(globalScope);
		
		return s;
	}

	/**
	 * Builds the chain package.parent -> package.variables -> Object.prototype of package.parent.
	 * Package scopes created later use package.parent as their prototype, so a lookup falls
	 * through to package variables and then to Object.prototype.
	 */
	private static void createBasePackageScopes(Scriptable globalScope) {
		IPackageScope packageParent = createPackageParentScope(globalScope);			
		IPackageScope packageVariables = new PackageVariables();
		// This must come after createPackageParentScope, because package.parent has no Object
		// prototype until its sealed standard objects are set up.
		packageVariables.setPrototype(ScriptableObject.getObjectPrototype(packageParent));
		addScope("package.variables", packageVariables);
		packageParent.setPrototype(packageVariables);
	}

    private static IPackageScope createPackageParentScope(Scriptable globalScope) {
        IPackageScope packageParent = new PackageParent("package.parent");
        addScope("package.parent", packageParent);
        Context cx = Context.getCurrentContext();
        initSealedStandardObjects(cx, packageParent);
        setPrototypeForPackageParentStandardObjects(globalScope, packageParent);
        return packageParent;
    }

    private static void setPrototypeForPackageParentStandardObjects(Scriptable globalScope, Scriptable packageParent) {
        // package-parent standard objects like Array, Error etc take their prototype
        // from the global standard objects, except Object which is already the root.
        // In this way, package scopes can access String instances for instance
		String[] stardardObjectNames = new String[] {"Array", "Error", "String", "Boolean", "Number", "Date"};
        // Object is left out because its prototype is already the root. An entry is skipped when
        // either scope lacks that class prototype.
        for (String stardardObjectName : stardardObjectNames) {
            Scriptable globalStdObj = ScriptableObject.getClassPrototype(globalScope, stardardObjectName);
            Scriptable packageStdObj = ScriptableObject.getClassPrototype(packageParent, stardardObjectName);
            // either prototype may be missing; skip it then
            if (globalStdObj != null && packageStdObj != null)
                packageStdObj.setPrototype(globalStdObj);
        }
    }

    /**
     * Gets the current global Scriptable object. This method initializes the Rhino environment
     * if it is not done before. This is the global variable object, so all variables and 
     * functions are set here.
     * 
     * Use the get method to retrieve these variables
     * Scriptable o = Context.getCurrentContext().getGlobalObject()
     * Object var = o.get("varname");
     * 
     * @return the current global scope
     */
    public static IPackageScope get() {
     
    	// A null context counts as uninitialized. createEnvironment enters a Context, so the
    	// current context is read again afterwards, and the caller owns the matching exit.
    	Context cx = Context.getCurrentContext();
		if (!isInitialized(cx)) {
			createEnvironment();
			cx = Context.getCurrentContext();
		}
		return getGlobalObject(cx);
    }
    
	/**
	 * Sets the global Scriptable object
	 * @param s 
	 */
	public static void setGlobalObject(Scriptable s) {
		RhinoShim.setGlobalObject(Context.getCurrentContext(), s);
		// The global is also stored as a thread local under its toString() name, while
		// getScope("rhino.global") reads it from the context.
		addScope(s.toString(), s);
	}

	/**
	 * Retrieves the current global Scriptable object
	 * @return the current global object
	 */
	public static IPackageScope getGlobalObject() {
		Context cx = Context.getCurrentContext();
		if (!isInitialized(cx)) {
			return null;
		} else{
			return ((IPackageScope)RhinoShim.getGlobalObject(cx));
		}
	}

	public static IPackageScope getGlobalObject(Context cx) {
		return ((IPackageScope)RhinoShim.getGlobalObject(cx));
	}

	/**
	 * Retrieves the current package_parent scope.  Note: the package_parent
	 * scope is not in the scope chain.  We must explicitly set this scope
	 * the prototype for other package scopes.
	 */
	public static IPackageScope getPackageParent() {
		Context cx = Context.getCurrentContext();
    	if(!isInitialized(cx)){
    		return null;
    	}else{
		    return (IPackageScope)cx.getThreadLocal("package.parent");
    	}
	}
	
	public static IPackageScope getPackageParent(Context cx) {
		return (IPackageScope) cx.getThreadLocal("package.parent");
	}

	/**
	 * Retrieves the current package_variables scope, which is the
	 * prototype of the package_parent scope
	 */
	public static IPackageScope getPackageVariables() {
		Context cx = Context.getCurrentContext();
    	if(!isInitialized(cx)){
    		return null;
    	}else{    	
    		return (IPackageScope) cx.getThreadLocal("package.variables");
    	}
	}
	
	/**
	 * Sets the global Scriptable object representing the sandbox
	 * @param s
	 */
	public static void setSandboxObject(Scriptable s) {
		Context.getCurrentContext().putThreadLocal("rhino.sandbox", s);
	}

	/**
	 * Retrieves the current sandbox object
	 * @return the global sandbox object
	 */
	public static IPackageScope getSandboxObject() {
		Context cx = Context.getCurrentContext();
    	if(!isInitialized(cx)){
    		return null;
    	}else{
    		return ((IPackageScope)cx.getThreadLocal("rhino.sandbox"));
    	}
	}

	/**
	 * Gets a sandbox scope with the specified context
	 * @param cx the Rhino context
	 * @return the sandbox scope, or null if the context is null or the sandbox scope isn't set.
	 */
	public static IPackageScope getSandboxObject(Context cx) {
		return (cx == null) ? null : ((IPackageScope)cx.getThreadLocal("rhino.sandbox"));
	}

	/**
	 * Retrieves a scope with the specified name
	 * @param scopeName the name of the scope
	 * @return the package scope, or null if there was no scope with the
	 * specified scopeName
	 */
	public static IPackageScope getScope(String scopeName) {
		return getScope(scopeName, false);
	}

	/**
	 * @param scopeName the name of the scope to retrieve
	 * @param createIfNotFound if set to true, will create a package scope for scopeName
	 * if it doesn't exist, otherwise will just return null if scopeName isn't found
	 * @return the package scope, or null if there was no scope with the
	 * specified scopeName and createIfNotFound = false
	 */
	public static IPackageScope getScope(String scopeName, boolean createIfNotFound) {
		// Null or empty names throw instead of returning null.
		if (StringUtil.nil(scopeName))
			throw new RuntimeException("Null scopeName passed to getScope");
		Context cx = Context.getCurrentContext();
		// Reserved names are read from the context and never created. For rhino.sandbox with no
		// sandbox set, the result is null even when createIfNotFound is true. Any other name,
		// including package.variables, goes through the thread locals.
		if (scopeName.equals("rhino.global"))
			return getGlobalObject(cx);
		else if (scopeName.equals("rhino.sandbox"))
			return getSandboxObject(cx);
		else if (scopeName.equals("package.parent"))
			return getPackageParent(cx);
		else {
			IPackageScope newScope = (IPackageScope) cx.getThreadLocal(scopeName);
			if (newScope==null && createIfNotFound)
				newScope = createPackageScope(scopeName);
			return newScope;
		}
	}

	/**
	 * Creates a scope with the specified name.  The scope is placed 
	 * in the global scope chain, i.e. scopeName -> global
	 * @param scopeName the name of the scope
	 * @return the package scope
	 */
	public static RhinoScope createScope(String scopeName) {
		RhinoScope newScope = new RhinoScope(scopeName);
		// Before initialization getGlobalObject() returns null, and the new scope then has no
		// prototype.
		newScope.setPrototype(getGlobalObject());
		addScope(scopeName, newScope);
		return newScope;
	}

	/**
	 * Creates a PackageScope with the specified name, using the
	 * package_parent scope as its prototype.
	 * @param scopeName the name of the scope
	 * @return the package scope
	 */
	public static IPackageScope createPackageScope(String scopeName) {
		IPackageScope newScope = new PackageScope(scopeName);
		// Before initialization getPackageParent() returns null, and the new scope then has no
		// prototype.
		newScope.setPrototype(getPackageParent());
		addScope(scopeName, newScope);
		return newScope;
	}
	
	/**
	 * Pushes the specified scope onto the context scope stack.  If
	 * the scope cannot be found, this creates a new scope.
	 * @param scope the scope to push
	 */
	public static void pushScope(Context cx, String scope) {
		IPackageScope rhinoScope = getScope(scope, true);
        // Whatever getScope returns is set as current, which includes null for an unset sandbox.
        RhinoShim.setCurrentScope(cx, rhinoScope);
	}

	/**
	 * Pushes the specified scope onto the context scope stack.  If
	 * the scope cannot be found, this creates a new scope.
	 * @param scope the scope to push
	 */
	public static void pushScope(String scope) {
        Context cx = Context.getCurrentContext();
        pushScope(cx,scope);
	}

	/**
	 * A null context is reported here, rather than failing inside popScope.
	 */
	public static void popScope(Context cx) {
		if(cx == null)
			throw new IllegalStateException("Rhino Context is null. RhinoEnvironment might have already exited or not initiated.");
		RhinoShim.popScope(cx);
	}

	/**
	 * Pops the last scope from the Rhino context scope stack
	 */
	public static void popScope() {
        Context cx = Context.getCurrentContext();
        popScope(cx);
	}
	
	/**
	 * Gets the current scope for a Rhino context
	 * @return the current scope
	 */
	public static IPackageScope getCurrentScope() {
		Context cx = Context.getCurrentContext();
		if(!isInitialized(cx))
            throw new IllegalStateException("No Rhino environment in getCurrentScope()");
		return getCurrentScope(cx);
	}

	/**
	 * Gets the current scope for a given Rhino context
	 * @param cx the Rhino context
	 * @return the current scope
	 */
	public static IPackageScope getCurrentScope(Context cx) {
		Scriptable scope = RhinoShim.getCurrentScope(cx);
		// Scope may be a RhinoSandboxScope instead of RhinoScope, make sure we always
		// return a "package scope", it may be a 'real' scope or a bogus one
		if(scope == null || !(scope instanceof IPackageScope))
            scope = inSandbox(cx) ? (Scriptable) getSandboxObject(cx) : getGlobalObject(cx);
		return (IPackageScope) scope;
	}
	
	public static int getScopeStackSize() {
		Context cx = Context.getCurrentContext();
		// A missing context yields 0 rather than throwing. getEnterCount follows the same rule.
		if (cx==null)
			return 0;
		else 
			return RhinoShim.getScopeStackSize(cx);
	}
	
	/**
	 * Adds a scope which is not in the scope stack, this method is used
	 * to pre-load global libraries. The interpreter must call scope.setPrototype(getGlobalScope()) 
	 * to access global functions
	 * @param scopeName the name of the scope
	 * @param s the Scriptable object for this scope
	 */
	public static void addScope(String scopeName, Scriptable s) {
		Context.getCurrentContext().putThreadLocal(scopeName, s);
	}

	/**
	 * Removes a scope from the context
	 * @param scopeName the name of the scope
	 */
	public static void removeScope(String scopeName) {
        Context.getCurrentContext().removeThreadLocal(scopeName);
	}
	
	/**
	 * Checks whether the current thread's Rhino Context exists and has
	 * a global object
	 */
	public static boolean isInitialized() {
		Context cx = Context.getCurrentContext();
		return isInitialized(cx);
	}

	/**
	 * Checks whether the given Rhino Context exists and has a global object
	 * @param cx the Rhino context
	 */
	public static boolean isInitialized(Context cx) {
		return cx != null && RhinoShim.getGlobalObject(cx) != null;
	}
	
	/**
	 * Checks if the current JVM is compatible with the latest version of Glide.
	 * True means compatible and no need to upgrade JVM.
	 */
	public static boolean isGlideCompatible() {
		return RhinoCompatibility.check();
	}

	/**
	 * Exits the Rhino context from all nesting levels.  Does nothing if there
	 * is no current Rhino context
	 */
	public static void exit() {
		exit(0);
	}
	
	/**
	 * Exits the Rhino context until it is at the specified enterCount, or until
	 * there is no current Rhino context
	 * @param enterCount the enter count to exit down to.  If this is set to 0,
	 * the context will be exited from all nesting levels.
	 */
	public static void exit(int enterCount) {
		// The current context is fetched again on each pass, because the last Context.exit leaves
		// none. For example, with enter count 3, exit(1) calls Context.exit twice.
		while (Context.getCurrentContext() != null &&
				RhinoShim.getEnterCount(Context.getCurrentContext()) > enterCount)
			Context.exit();
	}
		
	/**
	 * Checks if the current environment allows using the Glide sandbox
	 * for sandbox security checks
	 * @return if true, will run Glide scripts using the sandbox for security checks
	 */
	@GlideScriptable
	public static boolean useSandbox() {
		return fUseSandbox.isTrue();
	}

	public static int getEnterCount() {
		Context cx = Context.getCurrentContext();
		if (cx==null)
			return 0;
		else
			return RhinoShim.getEnterCount(cx);
	}
	
	@GlideScriptable
	public static void addScopeHandler(RhinoScopeHandler newHandler) {
		addHandler(newHandler, fHandlers);
	}

	public static void addSandboxScopeHandler(RhinoScopeHandler newHandler) {
		addHandler(newHandler, fSandboxHandlers);
	}

	public static void addPackageScopeHandler(RhinoScopeHandler newHandler) {
		addHandler(newHandler, fPackageScopeHandlers);
	}

	public static void addProxyClass(Class original, Class proxy) {
		fProxyClasses.put(original.getName(), proxy.getName());
	}

	private static void addHandler(RhinoScopeHandler newHandler, ArrayList addTo) {
		// don't add duplicate handlers
		for (int i=0; i<addTo.size(); i++) {
			RhinoScopeHandler handler = (RhinoScopeHandler) addTo.get(i);
			if (newHandler.getClass().getName().equals(handler.getClass().getName()))
				return;
		}
		addTo.add(newHandler);
	}

	/**
	 * These getters return the live static collections, so callers see later additions and can
	 * change them.
	 */
	public static ArrayList getScopeHandlers() {
		return fHandlers;
	}

	public static ArrayList getSandboxScopeHandlers() {
		return fSandboxHandlers;
	}

	public static ArrayList getPackageScopeHandlers() {
		return fPackageScopeHandlers;
	}

	public static HashMap getProxyClasses() {
		return fProxyClasses;
	}

	public static boolean inSandbox() {
		Context cx = Context.getCurrentContext();
        return inSandbox(cx);
	}

	public static boolean inSandbox(Context cx) {
        // All three must hold: the sandbox property is true, a context exists, and the thread
        // local is the String "true". Any other value, such as Boolean.TRUE, counts as not in the
        // sandbox.
        return useSandbox() && cx != null && "true".equals(cx.getThreadLocal("enforceSecurity"));
	}

	public static boolean shouldEnforceSandboxSecurity() {
		Context cx = Context.getCurrentContext();
		return shouldEnforceSandboxSecurity(cx);
	}

	public static boolean shouldEnforceSandboxSecurity(Context cx) {
		// Enforcement is lifted while a client-callable call is on the meta stack or an include is
		// in progress.
		return inSandbox(cx) && !inClientCallable(cx) && !isDoingInclude(cx);
	}

	public static boolean isSandboxScope(Scriptable scope) {
		return scope instanceof RhinoSandboxScope;
	}
	
	public static boolean isLegacyScope(Scriptable scope) {
		
		if (!(scope instanceof IPackageScope))
			return false;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		return isLegacyScopeName(pkgScope.getScopeName());
	}
	
	public static boolean isLegacyScopeName(String scopeName) {
		// scopeName must not be null. Any name outside these four counts as a new app scope.
		return scopeName.equals("rhino.global")
			|| scopeName.equals("rhino.sandbox")
			|| scopeName.equals("ROOT_RHINO_SCOPE")
			|| scopeName.equals("rhino.temp");
	}
	
	public static boolean isNewAppScope(Scriptable scope) {
		return scope instanceof IPackageScope && !isLegacyScope(scope);		
	}
	
	public static boolean isGlobalScope(Scriptable scope) {
		if (!(scope instanceof IPackageScope))
			return false;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		return pkgScope.getScopeName().equals("rhino.global");
	}

	private static boolean isMidScope(Scriptable scope) {
		if (!(scope instanceof IPackageScope))
			return false;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		return pkgScope.getScopeName().equals("rhino.mid");
	}

	public static boolean isRootRhinoScope(Scriptable scope) {
		if (!(scope instanceof IPackageScope))
			return false;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		return pkgScope.getScopeName().equals("ROOT_RHINO_SCOPE");
	}

	public static boolean isPackageParentScope(Scriptable scope) {
		return (scope instanceof PackageParent);
	}
	
	public static boolean isTempRhinoScope(Scriptable scope) {
		return (scope instanceof IPackageScope && ((IPackageScope) scope).getScopeName().equals("rhino.temp"));
	}
		
	/**
	 * Returns the earlier value so it can be handed back to restoreRhinoThreadLocal. The
	 * enter/exit pair leaves the enter count where it was.
	 */
	static Object setRhinoThreadLocal(String key, Object value) {
		Object prevValue = null;
		try {
			Context cx = Context.enter();
			prevValue = cx.getThreadLocal(key);
			cx.putThreadLocal(key, value);
		} finally {
			Context.exit();
		}
		return prevValue;
	}

	static void restoreRhinoThreadLocal(String key, Object prevValue) {
		Context cx = Context.getCurrentContext();
		// A null previous value means the key was absent, so the key is removed rather than set to
		// null. A current Context is required here.
		if (prevValue!=null)
			cx.putThreadLocal(key, prevValue);
		else
			cx.removeThreadLocal(key);
	}
	
	static public Object setIncludeStatus() {
		return setRhinoThreadLocal("doingInclude", "true");
	}

	static public void restoreIncludeStatus(Object oldStatus) {
		restoreRhinoThreadLocal("doingInclude", oldStatus);
	}
	
	static public boolean isDoingInclude() {
		Context cx = Context.getCurrentContext();
		return isDoingInclude(cx);
	}
	
	static public boolean isDoingInclude(Context cx) {
		return (cx != null) && "true".equals(cx.getThreadLocal("doingInclude"));
	}
	
	public static boolean inClientCallable() {
		Context cx = Context.getCurrentContext();
		return inClientCallable(cx);
	}

	public static boolean inClientCallable(Context cx) {
		if (cx==null)
			return false;
		
		List metaStack = RhinoShim.getMetaStackAsArrayList(cx);
		if (metaStack == null || metaStack.size() == 0)
			return false;
		// The list is scanned from its start. The first RhinoSandboxCheckpoint ends the scan with
		// false, so a client-callable meta beyond it is not seen. Standard-object and Java API
		// metas never count.
		for (Iterator iter = metaStack.iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (o instanceof RhinoSandboxCheckpoint)
				return false;
			// We don't want the presence of a 'standard object' on the meta stack to cause all bets to
			// be off.
			if ((o instanceof RhinoObjectMeta)) {
				RhinoObjectMeta rom = (RhinoObjectMeta) o;
				if (rom.isClientCallable()
					&&!rom.isStandardObject()
					&&!rom.isJavaApi()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void checkScriptableAccess(Context cx, Scriptable s) {

		RhinoObjectMeta meta = (RhinoObjectMeta) RhinoShim.getObjectMetaData(s);
		// A Scriptable with no meta, or one that only inherits a standard-object meta, is allowed
		// only from the global or mid scope, or as a NativeJavaObject from a sandbox scope. Any
		// other scope throws.
		if (meta == null || isInheritedStandardObjectMeta(s, meta)) {
			// Unregistered Scriptables are assumed NOT to be part of the javascript api,
			// but to have been accessed as a result of getting access to some other
			// allowed Scriptable, e.g. by the safetification of dom trees, regexp execs
			// and the like.
			IPackageScope currScope = getCurrentScope(cx); 
			if (isGlobalScope(currScope)) {
				return;
			} else if (isMidScope(currScope)) {
				return;
			} else if (isSandboxScope(currScope) && s instanceof NativeJavaObject) {
				// Wrapped java object for client-safe legacy code, allow access
				return;
			} else {
				throw new SecurityException("Encountered scriptable of unknown type " + s.getClassName() + " in " + currScope.getScopeName());
			}
		} else {
			// The sandbox check comes before the isPublic check, so a public object that is not
			// client callable is still refused while sandbox security is enforced.
			if (shouldEnforceSandboxSecurity(cx) && !meta.isClientCallable()) {
				throw new SecurityException(
					"Illegal access in sandbox to " + meta.toString());
			}
			if (meta.isPublic())
				return;
			IPackageScope currentScope = getCurrentScope(cx);
			// Only an exact name match or rhino.global -> rhino.sandbox passes. For example,
			// current "rhino.global" with meta scope "rhino.sandbox" is allowed, and the reverse
			// throws.
			if (!isValidScopeTransition(currentScope.getScopeName(), meta.getScope())) {
				throw new SecurityException(
					"Illegal access to " + meta.toString() + ": caller not in scope " + meta.getScope());
			}
		}
	}
	
	// StandardObjectMeta's should not be inherited.  Since RhinoObjectMeta's are inherited,
	// a scriptable without its own meta that picks up a standard object meta is detected here.
	private static boolean isInheritedStandardObjectMeta(Scriptable s, RhinoObjectMeta meta) {
		// Only a Scriptable with no meta of its own that is not an IdScriptableObject counts as
		// inheriting. Built-ins that extend IdScriptableObject keep the standard meta.
		return RhinoShim.getObjectMeta(s) == null && meta.isStandardObject() && !(s instanceof IdScriptableObject);
	}
	
	public static boolean isValidScopeTransition(String currScope, String proposedScope) {
		if (currScope.equals(proposedScope))
			return true;
		if (currScope.equals("rhino.global") && proposedScope.equals("rhino.sandbox"))
			return true;
		return false;
	}

    public static boolean isValidScopeTransition(IPackageScope currScope, IPackageScope proposedScope) {
        return isValidScopeTransition(currScope.getScopeName(), proposedScope.getScopeName());
    }

	public static RhinoObjectMeta getObjectMetaData(Scriptable s) {
		return (RhinoObjectMeta) RhinoShim.getObjectMetaData(s);
	}

	public static Scriptable initStandardObjects(Context cx, IPackageScope scope) {
	    return initStandardObjects(cx, scope, false);
    }
    
	public static Scriptable initSealedStandardObjects(Context cx, IPackageScope scope) {
	    return initStandardObjects(cx, scope, true);
	}
	
    /**
     * The immediate-return flag is set only while standard objects are installed, and the finally
     * block clears it even when one of the steps throws. The order matters: String and RegExp must
     * exist before addSNObjects copies them, and decoration runs last so it also marks the JSON
     * object and the SN aliases.
     */
    private static Scriptable initStandardObjects(Context cx, IPackageScope scope, boolean sealed) {
        try {
            ((ARhinoScope)scope).setImmediateReturn(true);
            cx.initStandardObjects((ScriptableObject)scope, sealed);
            initJSONObject(scope, sealed);
            addSNObjects(scope);
            decorateStandardObjects(scope);
        } finally {
            ((ARhinoScope)scope).setImmediateReturn(false);
        }
        return scope;
    }

    private static void initJSONObject(IPackageScope scope, boolean sealed) {
        final String jsonName;
        // The name decides this. ROOT_RHINO_SCOPE and rhino.global get "NativeJSON", while
        // package.parent and named package scopes get "JSON".
        if (isLegacyScope(scope)) {
            // Legacy scopes expose the JSON object as "NativeJSON"
            jsonName = "NativeJSON";
        } else {
            jsonName = "JSON";
        }
        RhinoShim.initJSON(scope, jsonName, sealed);
    }

	public static void addSNObjects(IPackageScope scope) {
		// The property defaults to true, so the aliases are added unless it is set to false.
		if (fUseSNObjects.isFalse()) {
			return;
		}
		
		// Expose the normally created String and RegExp objects
		// as our SNString and SNRegExp Objects.
		scope.put("SNString", scope, scope.get("String", scope));
		scope.put("SNRegExp", scope, scope.get("RegExp", scope));
	}

	private static void decorateStandardObjects(IPackageScope scope) {
		// Mark all JS built-in objects with standard object meta data since they
		// are valid for all apps
		Object allIds[] = ((ScriptableObject)scope).getAllIds();
		for (int i = 0; i < allIds.length; i++) {
			Object o = allIds[i];
			// A null id ends the whole loop, so ids after it are left without standard object
			// meta.
			if (o == null)
				return;
			String objectName = o.toString();
			o = scope.get(objectName, scope);
			if (o instanceof Scriptable) {
				Scriptable s = (Scriptable)o;
				RhinoObjectMeta.setStandardObjectMeta(objectName, s);
				// Objects a script makes from a standard constructor inherit its meta through their prototype
				Object proto = s instanceof BaseFunction ? s.get("prototype", s) : null;
				if (proto instanceof Scriptable)
					RhinoObjectMeta.setStandardObjectMeta(objectName, (Scriptable)proto);
			}
		}
	}
}
