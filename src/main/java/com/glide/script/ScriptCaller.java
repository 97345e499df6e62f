/*
 * Runs a script supplier and returns its result, either directly or, when the caller provider is
 * enabled, through a caller looked up by the script's source name.
 */
package com.glide.script;

import com.glide.caller.CallerProvider;
import com.glide.caller.ICaller;

import java.util.function.Supplier;

import org.mozilla.javascript.IScriptCaller;

public class ScriptCaller implements IScriptCaller {

  @Override
  public Object call(Supplier<Object> script, String sourceName) {
    if (!CallerProvider.enabled()) {
      return script.get();
    }
    ICaller<Object> caller = CallerProvider.caller(sourceName);
    return caller.call(script::get);
  }
}
