/*
 * Turns script text into Rhino Script objects that run in the interpreter rather than as compiled
 * bytecode, and keeps process-wide totals of compiles, time spent and estimated script memory.
 * interpret may warn about a long script and then goes through the base class compile, which
 * reaches interpret0 through compile0; interpretWithoutCaching calls interpret0 directly and skips
 * compile. Each interpret0 call adds to the totals, onRemoval subtracts a script's size, and
 * logCompileStats prints the totals.
 */
package com.glide.script;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.ThresholdStopWatch;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.NumberFormat;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Compiles expressions using Rhino's interpreter.
 */
class InterpretedCompiler extends Compiler {
    /**
     * Off by default; when on, any script longer than the interpreted-script threshold is logged
     * as a warning.
     */
    private static GlideProperty fShouldWarnAboutLongScripts = new GlideProperty(
            "com.glide.script.interpreted.compiler.long.script.warning", false);
    private static long fCompiles;
    private static long fCompileTime;
    /**
     * Running size estimate in bytes, raised by incrementCounters and lowered by onRemoval using
     * the same estimator.
     */
    private static long fInterpretedScriptBytes;

    Script interpret(Scriptable scope, String expression, String name, Context cx) throws IOException {
        if (expression.length() > ScriptEvaluator.getInterpretedScriptThreshold()
                && fShouldWarnAboutLongScripts.isTrue()) {
            Log.warnNoBroadcast("InterpretedCompiler: Excessively long script, should be compiled: " + expression);
        }
        return compile(scope, expression, name, cx);
    }

    @Override
    protected Script compile0(String expression, String name, Context cx) throws IOException {
        return interpret0(expression, name, cx);
    }

    public Script interpretWithoutCaching(String expression, String name, Context cx) throws IOException {
        return interpret0(expression, name, cx);
    }

    public static void onRemoval(Script script) {
        fInterpretedScriptBytes -= RamUsageEstimator.sizeOf(script);
    }

    private Script interpret0(String expression, String name, Context cx) throws IOException {
        NumberFormat nf = NumberFormat.getInstance();
        int slowTime = 100;
        // With compile logging on, the threshold drops from 100 to -1, which is below any elapsed
        // time.
        if (fLogCompiles.isTrue()) slowTime = -1;
        ThresholdStopWatch sw = new ThresholdStopWatch(slowTime);
        Reader in = new StringReader(expression);
        if (StringUtil.nil(name)) name = "<refname>";
        Script script = null;
        int oldOpt = cx.getOptimizationLevel();
        try {
            // Level -1 is Rhino's interpreted mode; the finally block restores the Context's
            // earlier level even when compilation throws, so later compiles on that Context keep
            // their own level.
            cx.setOptimizationLevel(-1);
            script = cx.compileReader(in, name, 1, null);
        } finally {
            cx.setOptimizationLevel(oldOpt);
        }
        sw.log("ScriptInterpreter", expression);

        long scriptBytes = RamUsageEstimator.sizeOf(script);
        if (fLogCompiles.isTrue())
            Log.info("InterpretedCompiler: Generated script of size " + nf.format(scriptBytes) + " for expression: "
                    + expression);
        incrementCounters(sw, scriptBytes);
        return script;
    }

    private void incrementCounters(ThresholdStopWatch sw, long scriptBytes) {
        ++fCompiles;
        fCompileTime += sw.getTime();
        fInterpretedScriptBytes += scriptBytes;
    }

    @Override
    protected boolean shouldLogStats() {
        // True on every 100th compile, for example at 200 compiles, unless stats were logged
        // recently; a count of zero also passes the modulo test.
        return fCompiles % 100 == 0 && !recentlyLoggedStats();
    }

    public static void logCompileStats() {
        NumberFormat nf = NumberFormat.getInstance();
        Log.info("Interpreted compiles: " + nf.format(fCompiles) + ", time: " + nf.format(fCompileTime) + "ms"
                + ", total bytes: " + nf.format(fInterpretedScriptBytes));
    }
}
