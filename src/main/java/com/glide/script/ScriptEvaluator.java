package com.glide.script;

import com.glide.script.api.GlideScriptable;
import com.glide.sys.TransactionCancelledException;
import com.glide.sys.TransactionCancelledLoopException;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.InterpretedScriptException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates Javascript strings in the Glide Rhino environment, either compiling
 * or interpreting them, and handles and logs the errors they raise.
 */
@GlideScriptable(name = "GlideScriptEvaluator")
public class ScriptEvaluator implements IEvaluator, IScriptConstants {

  /**
   * When on, expressions no longer than the threshold below are interpreted instead of compiled.
   */
  private static GlideProperty fInterpretShortExpressions = new GlideProperty(
      "com.glide.script.interpret.short.expressions", false);

  /**
   * Length in characters: with 250, a 250-character expression is interpreted and a 251-character
   * one is compiled.
   */
  private static GlideProperty fShortExpressionMaxLength = new GlideProperty(
      "com.glide.script.interpret.short.expressions.threshold", 250);

  /**
   * When on, a script whose compiled form hits the JVM's 64K method limit is retried once in
   * interpreted mode.
   */
  private static final GlideProperty INTERPRETED_MODE_ON_64K_LIMIT = new GlideProperty(
      "com.glide.script.interpret.on.64k.limit", true);

  /* Rewrite dot-walks to variables by id into bracket access */
  private static final GlideProperty REWRTIE_VARIABLES = new GlideProperty(
      "com.glide.script.expressions.rewrite_variables", false);

  /* Matches a leading dot-walk ending in "variables.<32 character hex id>" */
  private static final Pattern VARIABLES_DOT_WALK_PATTERN = Pattern
      .compile("^((?:[0-9a-zA-Z\\$\\_]+\\.)+variables)\\.([0-9][0-9a-fA-F]{31})");

  /**
   * fInterpreted and fNoCache are switched on for one call and reset to false in finally blocks,
   * so they hold no value between calls.
   */
  private RhinoExceptions fExceptionHandler;
  private boolean fEnforceSecurity;
  protected boolean fInterpreted;
  protected boolean fLegacyStrictMode;
  /**
   * Set on every failure and never reset, so haveError reports any failure since this evaluator
   * was created.
   */
  private boolean fHaveError;
  protected boolean fNoCache;

  @GlideScriptable
  public ScriptEvaluator() {
    setExceptionHandler(new UnknownRhinoExceptions());
  }

  /**
   * Whether short expression interpretation is enabled or not.
   *
   * @return true if interpretation of short expressions is enabled, false otherwise.
   */
  public static boolean isInterpretingShortScripts() {
    return fInterpretShortExpressions.isTrue();
  }

  /**
   * Maximum size of a script that will use the interpreted compiler.
   *
   * @return The number of characters that constitutes a "short" expression
   */
  public static int getInterpretedScriptThreshold() {
    return fShortExpressionMaxLength.getInt();
  }

  /**
   * Evaluate a string in the "javascript:" scheme.
   *
   * @return the native Java value of the evaluated expression.
   */
  @Override
  public Object evaluateStringWithPrefix(String expression) {
    // The prefix is removed once; an expression without it is evaluated unchanged.
    if (expression.startsWith("javascript:")) {
      expression = expression.substring("javascript:".length());
    }

    Object o = evaluateString(expression, null, false);
    o = RhinoHelper.getNativeFromRhino(o);
    return o;
  }

  /**
   * Version with just the expression and no key.
   *
   * @param expression Expression to interpret
   * @return the result of the evaluated expression.
   */
  @Override
  @GlideScriptable
  public Object evaluateString(String expression, boolean returnException) {
    return evaluateString(expression, null, returnException);
  }

  /**
   * Version with a key for caching.
   *
   * @return the result of the evaluated expression.
   */
  public Object evaluateString(String expression, String cacheKey) {
    return evaluateString(expression, cacheKey, false);
  }

  /**
   * Version that can return the exception instead of null on error.
   *
   * @return the result of the evaluated expression.
   */
  @Override
  @GlideScriptable
  public Object evaluateString(String expression, String cacheKey, boolean returnException) {
    return evaluateString(expression, (Scriptable) null, cacheKey, returnException);
  }

  /**
   * Version that doesn't cache the compiled script.
   *
   * @return the result of the evaluated expression.
   */
  @GlideScriptable
  public Object evaluateGeneratedString(String expression, boolean returnException) {

    try {
      // Reset in finally so a throwing evaluation does not leave later calls uncached.
      fNoCache = true;
      return evaluateString(expression, null, returnException);
    } finally {
      fNoCache = false;
    }
  }

  /**
   * Compiles and runs a Javascript string. If the string returns a value, then we return the Object corresponding
   * to that value.
   *
   * @param expression the Script to evaluate.
   * @param scope      the scope in which this Script will be executed.
   * @param cacheKey   the key that can be used to remove this script from the cache
   * @param returnException true will return the exception from evaluate string
   *
   * @return the result of the script, or null (or the exception, if requested) on error.
   */
  @Override
  public Object evaluateString(String expression, Scriptable scope, String cacheKey, boolean returnException) {
    // Null or empty input returns before a Context is entered.
    if (StringUtil.nil(expression)) {
      return null;
    }

    expression = rewriteVariables(expression);

    // Balanced by Context.exit in the outermost finally.
    Context cx = Context.enter();
    scope = ensureValidScope(scope);

    Object prevSecuritySetting = null;
    // Saved so the caller's strict mode is restored even when the script throws.
    boolean prevStrictSetting = RhinoShim.isLegacyStrictMode(cx);

    InterpretedScriptException ise = null;

    try {
      try {
        RhinoShim.setLegacyStrictMode(cx, fLegacyStrictMode);

        // expose the security setting to the running script
        prevSecuritySetting = cx.getThreadLocal("enforceSecurity");
        cx.putThreadLocal("enforceSecurity", fEnforceSecurity ? "true" : "false");

        return execute(expression, scope, cacheKey, cx);
      } catch (InterpretedScriptException e) {
        // Kept for the error analysis below; the wrapped cause is rethrown so the typed catches
        // handle it.
        ise = e;
        rethrowWrappedException(ise);
      } finally {
        RhinoShim.setLegacyStrictMode(cx, prevStrictSetting);
        if (prevSecuritySetting != null) {
          cx.putThreadLocal("enforceSecurity", prevSecuritySetting);
        } else {
          cx.removeThreadLocal("enforceSecurity");
        }

      }
    } catch (JavaScriptException e) {
      String m = e.getMessage();
      // indexOf >= 0 matches the text anywhere in the message, including at the start.
      if (m != null && m.indexOf("OutOfMemoryError") >= 0) {
        handleOutOfMemory();
      }
      RhinoHelper.checkForTransactionCancelledException(e);
      String script = "JavaScript evaluation error on:\n" + expression + "\n";
      if (!getExceptionHandler().detailTrace(script, e, ise)) {
        Log.error(script, e);
        if (e.getCause() != null) {
          Log.error("Caused by: " + e.getCause().getMessage());
        }
      }
      fHaveError = true;
      if (returnException) {
        return e;
      }
      return null;
    } catch (EvaluatorException e) {
      // retry in interpreted mode when the compiled class would be too big
      if (!fInterpreted && INTERPRETED_MODE_ON_64K_LIMIT.isTrue() && isBytecode64kLimitException(e)) {
        try {
          fInterpreted = true;
          return evaluateString(expression, scope, cacheKey, returnException);
        } finally {
          fInterpreted = false;
        }
      }
      String exp = expression;
      // Logged text is capped at 500 characters plus "...".
      if (exp.length() > 500) {
        exp = exp.substring(0, 500) + "...";
      }
      Log.warn("Javascript compiler exception: " + e.getMessage() + " in:\n" + exp);
      fHaveError = true;
      if (returnException) {
        return e;
      }
      return null;
    } catch (EcmaError e) {
      RhinoEcmaError ge = new RhinoEcmaError(e, cacheKey, expression, getExceptionHandler());
      boolean showStack = false;
      if (!getExceptionHandler().analyzeStack(e, ise, showStack, expression, cacheKey)
          && !expression.startsWith("parent.")) {
        getExceptionHandler().logScriptError(ge, ge.getLogMessage());
      }
      fHaveError = true;
      if (returnException) {
        return ge;
      }
      return null;
    } catch (Exception e) {
      // Cancellation propagates instead of being turned into a null or returned result.
      if (e instanceof TransactionCancelledException || e instanceof TransactionCancelledLoopException) {
        throw (RuntimeException) e;
      }
      // Same single interpreted retry as above, for limit errors reported as other exceptions.
      if (!fInterpreted && INTERPRETED_MODE_ON_64K_LIMIT.isTrue() && isBytecode64kLimitException(e)) {
        try {
          fInterpreted = true;
          return evaluateString(expression, scope, cacheKey, returnException);
        } finally {
          fInterpreted = false;
        }
      }
      RhinoExceptions exceptionHandler = getExceptionHandler();
      boolean showStack = false;
      if (!exceptionHandler.analyzeStack(e, ise, showStack, expression, cacheKey)) {
        Log.error("Evaluator.evaluateString() problem", e);
        if (e.getCause() != null) {
          Log.error("Caused by: " + e.getCause().getMessage() + " in " + cacheKey);
        }
      }
      if (e instanceof SecurityException) {
        exceptionHandler.addErrorMessage(e.getMessage());
      }
      fHaveError = true;
      if (returnException) {
        return e;
      }
      return null;
    } catch (OutOfMemoryError e) {
      // Returns null even when returnException is set.
      fHaveError = true;
      Log.errorNoBroadcast(e);
      return null;
    } finally {
      // Exits only while a Context is current, matching the enter above.
      if (Context.getCurrentContext() != null) {
        Context.exit();
      }
    }

    // Not reached in practice: rethrowWrappedException always throws.
    return null;
  }

  /**
   * A 32-digit hex id starting with a digit cannot follow a dot in JavaScript, so "a.variables.0"
   * plus 31 hex digits becomes a.variables['0...'].
   */
  private static String rewriteVariables(String script) {
    if (REWRTIE_VARIABLES.isTrue()) {
      Matcher matcher = VARIABLES_DOT_WALK_PATTERN.matcher(script);
      return matcher.replaceAll("$1['$2']");
    }
    return script;
  }

  private void rethrowWrappedException(InterpretedScriptException ise)
      throws JavaScriptException, EvaluatorException, EcmaError, Exception {
    Throwable wrappedException = ExceptionUtils.getCause(ise);

    if (wrappedException instanceof JavaScriptException) {
      throw (JavaScriptException) wrappedException;
    } else if (wrappedException instanceof EvaluatorException) {
      throw (EvaluatorException) wrappedException;
    } else if (wrappedException instanceof EcmaError) {
      throw (EcmaError) wrappedException;
    } else if (wrappedException instanceof Exception) {
      throw (Exception) wrappedException;
    }
    throw ise;
  }

  private Object execute(String expression, Scriptable scope, String cacheKey, Context cx)
      throws IOException, JavaScriptException {
    final WeakReference<String> weakCacheKey = new WeakReference<>(cacheKey);
    final WeakReference<String> weakExpression = new WeakReference<>(expression);

    // The sandbox checkpoint is pushed only for enforced security in sandbox mode and is always
    // popped in finally.
    boolean pushMeta = fEnforceSecurity && RhinoEnvironment.useSandbox();
    if (pushMeta) {
      RhinoShim.pushCallMeta(cx, RhinoSandboxCheckpoint.INSTANCE);
    }

    // Pushed only when different, so the pop in finally undoes only this push.
    boolean pushScope = scope != RhinoShim.getCurrentScope(cx);
    if (pushScope) {
      RhinoShim.pushScope(cx, scope);
    }

    try {
      Script script = getScript(scope, expression, cacheKey, cx);
      if (script == null) {
        return null;
      }
      return script.exec(cx, scope);
    } finally {
      if (pushMeta) {
        RhinoShim.popCallMeta(cx);
      }

      if (pushScope) {
        RhinoShim.popScope(cx);
      }
    }
  }

  protected Script getScript(Scriptable scope, String expression, String cacheKey, Context cx) throws IOException {

    // Order matters: no-cache wins, then interpretation, then compilation.
    if (fNoCache) {
      return new InterpretedCompiler().interpretWithoutCaching(expression, cacheKey, cx);
    } else if (shouldInterpret(expression)) {
      return new InterpretedCompiler().interpret(scope, expression, cacheKey, cx);
    } else {
      return new Compiler().compile(scope, expression, cacheKey, cx);
    }
  }

  private boolean shouldInterpret(String expression) {
    if (fInterpreted) {
      return true;
    } else if (fInterpretShortExpressions.isTrue()) {
      if (expression.length() <= fShortExpressionMaxLength.getInt()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clients may override this method to handle out of memory conditions. This default implementation does nothing
   */
  protected void handleOutOfMemory() {
  }

  /**
   * Sets the handler used to analyze and log script errors.
   */
  public void setExceptionHandler(RhinoExceptions re) {
    fExceptionHandler = re;
  }

  /**
   * Returns the handler used to analyze and log script errors.
   *
   * @return the exception handler
   */
  public RhinoExceptions getExceptionHandler() {
    return fExceptionHandler;
  }

  /**
   * Returns the global scope of the Rhino environment.
   *
   * @return the global scope
   */
  public Scriptable getGlobalScope() {
    return RhinoEnvironment.get();
  }

  /* Security switch */
  @Override
  @GlideScriptable
  public void setEnforceSecurity(boolean enforceSecurity) {
    fEnforceSecurity = enforceSecurity;
  }

  public boolean isEnforcingSecurity() {
    return fEnforceSecurity;
  }

  public void setLegacyStrictMode(boolean strictMode) {
    fLegacyStrictMode = strictMode;
  }

  /**
   * Switch to force interpreted mode instead of compiling scripts. Short scripts are
   * also interpreted when interpretation of short expressions is enabled.
   *
   * @param interpret
   * @see #getScript(Scriptable, String, String, Context)
   */
  public void setInterpretedMode(boolean interpret) {
    fInterpreted = interpret;
  }

  @GlideScriptable
  public boolean haveError() {
    return fHaveError;
  }

  /**
   * A sandbox scope turns on enforcement for this evaluator and for every later call, since the
   * flag is not reset.
   */
  private Scriptable ensureValidScope(Scriptable scope) {
    Context cx = Context.getCurrentContext();

    if (RhinoEnvironment.isSandboxScope(scope)) {
      fEnforceSecurity = true;
    }

    // A null scope falls back to the Context's current scope.
    if (scope == null) {
      scope = RhinoShim.getCurrentScope(cx);
    }

    // New app, temporary and non-legacy package scopes are kept; any other scope is replaced by
    // the sandbox or global object.
    if (RhinoEnvironment.isNewAppScope(scope) || RhinoEnvironment.isTempRhinoScope(scope)) {
      // trust the caller on this one
    } else if (scope instanceof IPackageScope && !RhinoEnvironment.isLegacyScope(scope)) {
      // trust the caller on this one
    } else if (fEnforceSecurity && RhinoEnvironment.useSandbox()) {
      scope = RhinoEnvironment.getSandboxObject(cx);
    } else {
      scope = RhinoEnvironment.getGlobalObject(cx);
    }

    return scope;
  }

  @Override
  public Object interpretString(String name, String cacheKey, boolean returnException) {
    try {
      // Forces interpreted mode for this one call only.
      fInterpreted = true;
      return evaluateString(name, (Scriptable) null, cacheKey, returnException);
    } finally {
      fInterpreted = false;
    }
  }

  public static boolean useInterpretedModeOn64kLimit() {
    return INTERPRETED_MODE_ON_64K_LIMIT.isTrue();
  }

  public static boolean isBytecode64kLimitException(Exception e) {
    // Matched on message text; any ArrayIndexOutOfBoundsException counts, even one with a null
    // message, and null returns false.
    return (e != null && e.getMessage() != null
        && (e.getMessage().contains("generated bytecode for method exceeds 64K limit") || e.getMessage()
        .contains("Program too complex: too big jump offset")))
        || e instanceof ArrayIndexOutOfBoundsException;
  }
}
