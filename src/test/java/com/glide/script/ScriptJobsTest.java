/*
 * Exercises the script layer against one shared Rhino environment. A one-time setup sets the
 * expression cache size and turns the sandbox on, then enters the environment. Each test builds a
 * ScriptEvaluator and checks either the result or the error it reports. With the last boolean
 * argument true, a failing evaluation hands back the exception as its return value instead of
 * throwing it, so the tests cast that value and read it. A one-time teardown puts the two security
 * properties back and exits the environment.
 */
package com.glide.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.glide.util.GlideProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * S1-S3: scripts evaluate in the thread's environment (global, package and sandbox scopes), the
 * access checks refuse what they say, and values convert between Java and JavaScript.
 */
class ScriptJobsTest {

	/**
	 * Runs once before any test, and sets both properties before RhinoEnvironment.get() is first
	 * called here, so anything read while the environment is being set up already sees a cache
	 * size of 100 and the sandbox turned on.
	 */
	@BeforeAll
	static void environment() {
		GlideProperties.set("glide.cache.size.syscache_expression", "100");
		GlideProperties.set("glide.script.use.sandbox", "true");
		RhinoEnvironment.get();
	}

	/**
	 * Turns the sandbox off and puts packages access back to reject, undoing the allow that
	 * accessChecksRefuse sets, then exits the environment entered in environment().
	 */
	@AfterAll
	static void exit() {
		GlideProperties.set("glide.script.use.sandbox", "false");
		GlideProperties.set("glide.security.policy.sandbox.packages.access", "reject");
		RhinoEnvironment.exit();
	}

	@Test
	void evaluatesScripts() throws Exception {
		ScriptEvaluator se = new ScriptEvaluator();
		assertEquals("2,4,6 {\"b\":1} function", String.valueOf(se.evaluateString(
				"function dbl(x) { return x * 2; }\n[1, 2, 3].map(dbl).join() + ' ' + NativeJSON.stringify({b: 1}) + ' ' + typeof dbl", false)));

		// The same prefixed text is evaluated twice, and the cache details are looked up under
		// 6*7, without the javascript: prefix, so the two evaluations show up there as two hits.
		assertEquals(42, ((Number) se.evaluateStringWithPrefix("javascript:6*7")).intValue());
		assertEquals(42, ((Number) se.evaluateStringWithPrefix("javascript:6*7")).intValue());
		assertTrue(Compiler.getCacheDetails("6*7").contains("Hits: 2"));

		// Interpreted mode covers only this one evaluation, and the cache entry it leaves is an
		// InterpretedFunction, which the check below reads after the mode is switched back off.
		se.setInterpretedMode(true);
		assertEquals("ABC", se.evaluateString("'abc'.toUpperCase()", false));
		se.setInterpretedMode(false);
		assertTrue(Compiler.getCacheDetails("'abc'.toUpperCase()").startsWith("Class: org.mozilla.javascript.InterpretedFunction"));

		// A syntax error comes back as an EvaluatorException. A runtime failure comes back as a
		// RhinoEcmaError, whose log message marks the failing second line with ==>.
		assertTrue(se.evaluateString("var = 1;", true) instanceof EvaluatorException);
		RhinoEcmaError typeError = (RhinoEcmaError) se.evaluateString("var o = null;\no.foo;", true);
		assertEquals("TypeError", typeError.getName());
		assertTrue(typeError.getLogMessage().contains("==>   2: o.foo;"), typeError.getLogMessage());

		IPackageScope app = RhinoEnvironment.getScope("x_demo_app", true);
		// A var declared while running in a package scope lands on that scope, so x reads as 3
		// from app, while the last assert finds it absent from the global object.
		assertEquals(6, ((Number) se.evaluateString("var x = 3; x * 2", app, null, false)).intValue());
		assertEquals(3, ((Number) app.get("x", app)).intValue());
		assertEquals("2 1 3", se.evaluateString("var cfg = {retries: 2}; function bump() { return 1; } var a = [1, 2, 3];"
				+ " cfg.retries + ' ' + bump() + ' ' + a.length", app, null, true));
		assertEquals(Scriptable.NOT_FOUND, RhinoEnvironment.getGlobalObject().get("x", RhinoEnvironment.getGlobalObject()));
	}

	@Test
	void accessChecksRefuse() {
		ScriptEvaluator se = new ScriptEvaluator();
		IPackageScope app = RhinoEnvironment.getScope("x_demo_app", true);
		// Packages is refused inside a scoped application, and the SecurityException is returned,
		// not thrown, because the error flag is true.
		assertEquals("Use of Packages calls is not permitted in scoped applications",
				((SecurityException) se.evaluateString("Packages.java.lang.System", app, null, true)).getMessage());

		IPackageScope other = RhinoEnvironment.getScope("x_other_app", true);
		Object secret = se.evaluateString("(function () { return 1; })", false);
		Object shared = se.evaluateString("(function () { return 2; })", false);
		// Both functions are compiled in the global scope, then marked as belonging to x_other_app
		// with different access levels and stored into x_demo_app. The public one can be called
		// from there, but the package_private one is refused, because the caller is not in
		// x_other_app.
		RhinoObjectMeta.setScriptIncludeMeta(other, "secret", secret, "package_private", false);
		RhinoObjectMeta.setScriptIncludeMeta(other, "shared", shared, "public", false);
		app.put("secret", app, secret);
		app.put("shared", app, shared);
		assertEquals(2, ((Number) se.evaluateString("shared()", app, null, true)).intValue());
		assertEquals("Illegal access to package_private script include function secret: caller not in scope x_other_app",
				((SecurityException) se.evaluateString("secret()", app, null, true)).getMessage());

		// The fresh sandbox scope is given the standard objects and registered as the sandbox
		// before anything runs in it. After that, eval, Function and Packages are refused, while
		// ordinary array functions still work.
		RhinoSandboxScope sandbox = new RhinoSandboxScope("rhino.sandbox");
		RhinoEnvironment.initStandardObjects(Context.getCurrentContext(), sandbox);
		RhinoEnvironment.setSandboxObject(sandbox);
		assertEquals("Sandbox: using eval is restricted by security policy!",
				((SecurityException) new ScriptEvaluator().evaluateString("eval('1')", sandbox, null, true)).getMessage());
		assertEquals("Sandbox: using Function is restricted by security policy!",
				((SecurityException) new ScriptEvaluator().evaluateString("new Function('return 1')()", sandbox, null, true)).getMessage());
		assertEquals("2,4", new ScriptEvaluator().evaluateString("[1, 2].map(function (x) { return x * 2; }).join()", sandbox, null, true));
		assertEquals("Sandbox: using Packages is restricted by security policy!",
				((SecurityException) new ScriptEvaluator().evaluateString("Packages.java", sandbox, null, true)).getMessage());
		// Switching the policy to allow takes effect on the next evaluation, with the same sandbox
		// object.
		GlideProperties.set("glide.security.policy.sandbox.packages.access", "allow");
		assertEquals("object", new ScriptEvaluator().evaluateString("typeof Packages.java", sandbox, null, true));
	}

	@Test
	void convertsBetweenJavaAndScript() {
		ScriptEvaluator se = new ScriptEvaluator();
		// The conversion drops keys whose value is undefined. Array elements become strings, so
		// true becomes "true", while a nested object becomes a map.
		HashMap<?, ?> m = RhinoHelper.getMapFromRhino(se.evaluateString("({a: 'one', b: [true, 'x', {c: 'y'}], u: undefined})", false));
		assertEquals("one", m.get("a"));
		assertEquals(List.of("true", "x", Map.of("c", "y")), m.get("b"));
		assertFalse(m.containsKey("u"));
		assertTrue(RhinoHelper.nil(Undefined.instance));
		assertEquals(null, RhinoHelper.getGlobalString(Undefined.instance));

		// A Boolean wrapper object, not a primitive, still reads as true through argBoolean.
		Object yes = se.evaluateString("new Boolean(true)", false);
		assertTrue(GlideScriptableObject.argBoolean(new GlideScriptableObject.Args(new Object[] { yes })));

		// A Date built from 0 milliseconds is the Unix epoch, printed as a UTC ISO string. Calling
		// a function name that does not exist gives false instead of an error.
		RhinoObject date = new RhinoObject("Date", 0);
		assertEquals("1970-01-01T00:00:00.000Z", date.callFunction_String("toISOString"));
		assertFalse(date.callFunction_boolean("noSuchFunction"));

		// a failing constructor or a missing namespace is logged and gives null
		assertEquals(null, RhinoUtils.get().construct("Array", new Object[] { -1 }));
		// With an unknown namespace, construct gives null. The finally block clears the namespace
		// again, so later calls through RhinoUtils.get() run without it even if the assert fails.
		RhinoUtils.get().setNamespace("x_no_such_ns");
		try {
			assertEquals(null, RhinoUtils.get().construct("Date"));
		} finally {
			RhinoUtils.get().setNamespace(null);
		}
	}
}
