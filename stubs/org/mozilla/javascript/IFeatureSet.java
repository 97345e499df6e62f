package org.mozilla.javascript;

/**
 * Stand-in for the engine's language feature set; callers compare instances by identity
 * (see RhinoShim.getLegacyFeatureSet and RhinoShim.getES5FeatureSet).
 */
public interface IFeatureSet {
}
