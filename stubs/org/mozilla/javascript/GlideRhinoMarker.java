package org.mozilla.javascript;

/**
 * Stand-in for the engine's marker of platform code: inGlide() is true while no script code runs
 * on the current thread, i.e. the call comes from Java and not from a script. Script code is
 * compiled script classes (package org.mozilla.javascript.gen) or the interpreter loop.
 */
public final class GlideRhinoMarker {

	private static final String GENERATED_PACKAGE = "org.mozilla.javascript.gen.";
	private static final String INTERPRETER = "org.mozilla.javascript.Interpreter";

	private GlideRhinoMarker() {
	}

	public static boolean inGlide() {
		return StackWalker.getInstance().walk(frames -> frames.noneMatch(f -> f.getClassName().startsWith(GENERATED_PACKAGE)
				|| (f.getClassName().equals(INTERPRETER) && f.getMethodName().equals("interpretLoop"))));
	}
}
