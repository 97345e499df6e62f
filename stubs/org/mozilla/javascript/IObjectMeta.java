package org.mozilla.javascript;

/**
 * Stand-in for the engine's object metadata type: metadata kept for a script object and pushed
 * on the call-meta stack (see RhinoShim).
 */
public interface IObjectMeta {
	String getName();
}
