package org.mozilla.javascript;

/**
 * Stand-in for the scripting engine's package-scope type (the modified engine the script layer
 * was written for cannot be had): a scope with a name and the feature set its scripts run under.
 */
public interface IPackageScope extends Scriptable {
	String getScopeName();

	IFeatureSet getRhinoFeatureSet();
}
