package com.glide.script;

import org.mozilla.javascript.Scriptable;

/**
 * GlideScriptableObject implements this by clearing DONTENUM on its jsGet_ properties.
 */
public interface IGlideScriptableObject extends Scriptable
{
	/*
	 * Trigger the scriptable object to treat its properties as enumerable when it's exposed
	**/
	
	public void makePropertiesEnumerable();
	@Override
	public String getClassName();
}
