package com.glide.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.GlideRhinoMarker;
import org.mozilla.javascript.IFeatureSet;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/*
 * This is a common superclass of scriptables
 * that the system creates outside of Rhino that participate as
 * scopes.
**/

public abstract class ARhinoScope
extends NativeObject
implements IPackageScope
{
	/* Serializable */
	private static final long serialVersionUID = 1l;
	
	protected static final String PACKAGES = "Packages";
	protected static final String EVAL = "eval";
	protected static final String FUNCTION = "Function";
	protected String fScopeName;
	protected String fScopeDisplayName;
	private boolean fImmediateReturn = false;
	protected Context fContext;
	/**
	 * Standard constructor names filled by the static block; a get for any of them never consults
	 * the scope handlers.
	 */
	private static final Map fStdObjNames = new HashMap();
	
	public ARhinoScope(String name)
	{
		this(name, name);
	}
	
	public ARhinoScope(String name, String displayName)
	{
		fScopeName = name;
		fScopeDisplayName = displayName;
		// The scope keeps the Context current on the constructing thread; later access checks use
		// this one.
		fContext = Context.getCurrentContext();
		// Resolves and caches the JS level up front, because the feature-set lookups read fJSLevel
		// directly rather than calling getJSLevel().
		getJSLevel(); //init
	}
	
	/**
	 * Some subclasses should always return immediately on a get.
	 * 
	 * A get also returns immediately if the property is a "well known" standard object name like Array,
	 * contains an exclamation mark or "&&", or is empty.
	 */
	public void setImmediateReturn(boolean b)
	{
		fImmediateReturn = b;
	}
	
	protected boolean getImmediateReturn()
	{
		return fImmediateReturn;
	}
	
	protected boolean isImmediateReturn(String name)
	{
		if (fImmediateReturn)
			return true;
		if (fStdObjNames.containsKey(name))
			return true;
		if (name.contains("!") || name.contains("&&") || name.length() < 1)
			return true;
		return false;
	}
	
	@Override
	public Object get(String name, Scriptable start)
	{
		Object o = super.get(name, start);
		
		//Only in specific conditions will we attempt to enter a scope.
		//Otherwise, return whatever we have without paying to see if we can find something.
		//Derived classes take responsibility for indicating to us
			//when we can proceed.
		if (isImmediateReturn(name))
			return o;
		
		// On a miss each handler is tried in order; after one reports found the property is read
		// again, and the loop stops at the first result other than NOT_FOUND.
		if (o == NOT_FOUND) {
			ArrayList handlers = getScopeHandlers();
			for (int i = 0; i < handlers.size(); i++) {
				RhinoScopeHandler handler = (RhinoScopeHandler) handlers.get(i);
				if (handler.found(name, this)) {
					o = super.get(name, start);
					if (o != NOT_FOUND)
						break;
				}
			}
		}
		// Only Scriptable results are access-checked, and not when start is the global scope;
		// primitives and NOT_FOUND pass straight through.
		if (!(o instanceof Scriptable)) {
			//any fall back to this
		} else if (!RhinoEnvironment.isGlobalScope(start)) {
			//Skip permission checks if we are being requested from the global scope

			//Protect against visibility into scopetable
			checkScriptableAccess(((Scriptable) o));
		}
		
		return o;
	}
	
	protected abstract ArrayList getScopeHandlers();

	protected void checkScriptableAccess(Scriptable s) {

		//No access check for code running inside the platform
		if (GlideRhinoMarker.inGlide())
			return;

		RhinoEnvironment.checkScriptableAccess(fContext, s);
	}
	
	@Override
	public String getScopeName()
	{
		return fScopeName;
	}
	
	@Override
	public String toString()
	{
		return getScopeName();
	}
	/**
	 * 
	 * The scope display name provides a readable name for use in debugging.
	 * 
	 */
	public String getScopeDisplayName()
	{
		return fScopeDisplayName;
	}
	
	static
	{
		String[] stdObjNames = new String[]
    {
			"Array", "Error", "String", "Boolean", "Number", "Date", "Object", "Function", "ReferenceError"
    };
		for (String name : stdObjNames) {
			fStdObjNames.put(name, Boolean.TRUE);
		}
	}
	
	public enum JSLevel
	{
		SN_TRADITIONAL("traditional"),
		HELSINKI_ES5("helsinki_es5");
		
		private String fValue;
		
		private JSLevel(String level)
		{
			fValue = level;
		}
		
		@Override
		public String toString()
		{
			return fValue;
		}
		
		/**
		 * Unknown or null level strings fall back to SN_TRADITIONAL, so this never returns null.
		 */
		public static JSLevel get(String jsLevel)
		{
			if (SN_TRADITIONAL.toString().equals(jsLevel))
				return SN_TRADITIONAL;
			if (HELSINKI_ES5.toString().equals(jsLevel))
				return HELSINKI_ES5;
			
			return SN_TRADITIONAL;
		}
	}
	
	private JSLevel fJSLevel = null;
	
	public void setJSLevel(JSLevel jsLevel)
	{
		fJSLevel = jsLevel;
	}
	
	/**
	 * Returns the Rhino JavaScript level for this scope
	 * 
	 * @return
	 */
	public JSLevel getJSLevel()
	{
		// The package level is looked up once; if that yields null the scope settles on
		// SN_TRADITIONAL.
		if (fJSLevel == null)
			fJSLevel = PackageScopeManager.get().getJSLevel(fScopeName);
		if (fJSLevel == null)
			fJSLevel = JSLevel.SN_TRADITIONAL;
		
		return fJSLevel;
	}
	
	IFeatureSet getRhinoFeatureSet(Context cx)
	{
		// Reads the cached field, so it depends on the constructor having called getJSLevel().
		return getRhinoFeatureSet(cx, fJSLevel);
	}
	
	@Override
	public IFeatureSet getRhinoFeatureSet()
	{
		Context cx = Context.getCurrentContext();
		
		return getRhinoFeatureSet(cx, fJSLevel);
	}
	
	/**
	 * 
	 * Maps the JS level to the matching Rhino feature set
	 * 
	 * @param cx
	 * @param jsLevel
	 * @return
	 */
	private IFeatureSet getRhinoFeatureSet(Context cx, JSLevel jsLevel)
	{
		// A null level maps to the legacy feature set, the same as SN_TRADITIONAL.
		if (jsLevel == null)
			return RhinoShim.getLegacyFeatureSet(cx);
		
		switch (jsLevel)
		{			
			case SN_TRADITIONAL:
				return RhinoShim.getLegacyFeatureSet(cx);
				
			case HELSINKI_ES5:
				return RhinoShim.getES5FeatureSet(cx);
				
			default:
				return RhinoShim.getLegacyFeatureSet(cx);
		}
	}
}
