/*
 * Declares the entry points for evaluating a JavaScript expression string, optionally with a scope
 * or reference name and an interpret flag, plus a switch that turns security enforcement on or
 * off.
 */
package com.glide.script;

import org.mozilla.javascript.Scriptable;

public interface IEvaluator {

    public Object evaluateString(String expression, boolean interpret);

    public Object evaluateString(String expression, String refname, boolean interpret);

    public Object interpretString(String expression, String refname, boolean interpret);

    public Object evaluateString(String expression, Scriptable scope, String refname, boolean interpret);

    public Object evaluateStringWithPrefix(String expression);

    public void setEnforceSecurity(boolean b);
}
