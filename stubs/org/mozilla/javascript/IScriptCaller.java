package org.mozilla.javascript;

import java.util.function.Supplier;

/**
 * Stand-in for the engine's hook that runs a script on behalf of its source.
 */
public interface IScriptCaller {
	Object call(Supplier<Object> script, String sourceName);
}
