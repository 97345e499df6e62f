/*
 * Base class for Rhino host objects that discovers JavaScript-visible properties by reflection on
 * jsGet_ methods and can clear their DONTENUM attribute so they enumerate. Property reads turn
 * ConsString values into plain Java Strings. Static helpers read native-call arguments in order
 * through an Args cursor.
 */
package com.glide.script;

import com.glide.util.ClassUtil;
import com.glide.util.Log;
import com.glide.util.ObjectUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class GlideScriptableObject extends ScriptableObject
implements IGlideScriptableObject
{
	private static final String GETTER_PREFIX = "jsGet_";
	private static final long serialVersionUID = 1l;
	
	/**
	 * Walks from the runtime class up to, but excluding, GlideScriptableObject, collecting jsGet_
	 * method names with the prefix removed. For example, a method jsGet_name yields "name". An
	 * overridden getter appears once per declaring class, so duplicates are possible.
	 */
	protected List getJavaScriptDeclaredPropertyNames()
	{
		List names = new ArrayList();
		
		Class klass = this.getClass();
		
		while (ObjectUtil.areNotEqual(GlideScriptableObject.class, klass)) {
			Method[] methods = klass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				String name = methods[i].getName();
				if (name.startsWith(GETTER_PREFIX))
					names.add(name.substring(GETTER_PREFIX.length()));
			}
			klass = klass.getSuperclass();
		}
		
		return names;
	}
	
	protected long getEstimatedSize()
	{
		return 0;
	}
	
	@Override
	public void makePropertiesEnumerable()
	{
		List names = getJavaScriptDeclaredPropertyNames();
		unsetAttributes(this, names, ScriptableObject.DONTENUM);
	}

	/**
	 * Clears the given attribute bits on each named property. For example, READONLY|DONTENUM (1|2
	 * = 3) with DONTENUM removed leaves 1. A failing name is logged and the loop continues with
	 * the rest.
	 */
	protected void unsetAttributes(ScriptableObject obj, List names, int attributes)
	{
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			try {
				int attrs = obj.getAttributes(name);
				attrs &= ~attributes;
				obj.setAttributes(name, attrs);
			} catch (JavaScriptException | EvaluatorException e) {
				Log.warn("Problem trying to unset attributes for property: " + name);
			}
		}
	}

	@Override
	public String getClassName()
	{
		return ClassUtil.getShortClassName(this.getClass());
	}
	
	@Override
	public Object get(String name, Scriptable start)
	{
		Object o = super.get(name, start);
		// Flattening ConsString here means Java callers never receive Rhino's concatenated-string
		// type.
		if (o instanceof ConsString)
			return o.toString();
		return o;
	}
	
	@Override
	public Object get(int index, Scriptable start)
	{
		Object o = super.get(index, start);
		if (o instanceof ConsString)
			return o.toString();
		return o;
	}

	/**
	 * Accepts a Java String, a ConsString or a native JavaScript String object; anything else
	 * throws IllegalArgumentException.
	 */
	protected static String argString(Args args)
	{
		Object obj = argValidate(args);
		if (obj instanceof String)
			return (String) obj;
		if (obj instanceof ConsString)
			return ((ConsString) obj).toString();
		/*Java Method invocation returns NativeString when evaluated from js*/
		if ((obj instanceof ScriptableObject) && "String".equals(((ScriptableObject) obj).getClassName())) {
			return obj.toString();
		}
		throw new IllegalArgumentException("Argument must be a String or NativeString instance");
	}
	
	protected static boolean argBoolean(Args args)
	{
		Object obj = argValidate(args);
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		/*Java Method invocation returns NativeBoolean when evaluated from js*/
		if ((obj instanceof ScriptableObject) && "Boolean".equals(((ScriptableObject) obj).getClassName())) {
			// A native Boolean is read through its string form, so only the text "true" gives
			// true.
			return "true".equals(Context.toString(obj));
		}        
		throw new IllegalArgumentException("Argument must be a String or NativeString instance");
	}

	/**
	 * Throws if there are no arguments or all have been consumed. Otherwise it returns the current
	 * argument and advances the cursor, so successive arg* calls read successive arguments.
	 */
	protected static Object argValidate(Args args)
	{
		if (args == null || args.args == null) {
			throw new IllegalArgumentException("Argument(s) are required");
		}
		if (args.index >= args.args.length) {
			throw new IllegalArgumentException("Required argument is missing");
		}
		return args.args[args.index++];
	}

	/**
	 * The cursor starts at index 0 and only moves forward through argValidate.
	 */
	protected static class Args
	{
		protected Object[] args;
		protected int index;

		public Args(Object[] pArgs)
		{
			args = pArgs;
		}
	}
}
