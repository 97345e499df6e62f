package org.mozilla.javascript;

import java.lang.ref.Cleaner;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the members of the modified scripting engine the script layer was written for
 * (that engine cannot be had): each static method here does on stock Rhino 1.7.15 what the
 * engine member of the same name did, and takes the engine object as its first argument.
 * <ul>
 * <li>Global object, scope stack, call-meta stack and legacy strict flag live in the thread
 * locals of the Context (so they go when the Context is left for good).</li>
 * <li>Object metadata is kept in a weak map; getObjectMetaData walks the prototype chain.</li>
 * <li>The feature sets are two markers, compared by identity.</li>
 * <li>The engine's own lookups of standard constructors are told from a script's by the stack.</li>
 * <li>Decompiling, NativeJSON and the top Java package use the package-private engine members.</li>
 * <li>Class loader counts come from a global SecurityController that hands out counting
 * DefiningClassLoaders for compiled scripts.</li>
 * </ul>
 */
public final class RhinoShim {

	private static final Object GLOBAL_KEY = new Object();
	private static final Object SCOPES_KEY = new Object();
	private static final Object METAS_KEY = new Object();
	private static final Object STRICT_KEY = new Object();

	private static final IFeatureSet LEGACY = new IFeatureSet() {
		@Override
		public String toString() {
			return "legacy";
		}
	};
	private static final IFeatureSet ES5 = new IFeatureSet() {
		@Override
		public String toString() {
			return "es5";
		}
	};

	private static final Map<Object, Object> fObjectMeta = Collections.synchronizedMap(new WeakHashMap<>());
	private static volatile IFeatureSet fDefaultFeatureSet = LEGACY;
	private static volatile Scriptable fRoot;

	private static final Field fEnterCount;
	private static final Cleaner fCleaner = Cleaner.create();
	private static final AtomicInteger fLoaders = new AtomicInteger();
	private static final AtomicInteger fUnloads = new AtomicInteger();
	private static final AtomicInteger fTotalClasses = new AtomicInteger();
	private static final AtomicLong fTotalBytes = new AtomicLong();

	static {
		Field f = null;
		try {
			f = Context.class.getDeclaredField("enterCount");
			f.setAccessible(true);
		} catch (ReflectiveOperationException | RuntimeException e) {
			f = null;
		}
		fEnterCount = f;
		if (!SecurityController.hasGlobal())
			SecurityController.initGlobal(new CountingController());
	}

	private RhinoShim() {
	}

	// ---- Context: global object, scope stack, call-meta stack, strict flag

	public static void setGlobalObject(Context cx, Scriptable s) {
		cx.putThreadLocal(GLOBAL_KEY, s);
	}

	public static Scriptable getGlobalObject(Context cx) {
		return (Scriptable) cx.getThreadLocal(GLOBAL_KEY);
	}

	/** Makes the scope current by pushing it on the scope stack. */
	public static void setCurrentScope(Context cx, Scriptable scope) {
		pushScope(cx, scope);
	}

	public static Scriptable getCurrentScope(Context cx) {
		ArrayList<Object> stack = stack(cx, SCOPES_KEY);
		return stack.isEmpty() ? null : (Scriptable) stack.get(stack.size() - 1);
	}

	public static void pushScope(Context cx, Scriptable scope) {
		stack(cx, SCOPES_KEY).add(scope);
	}

	public static void popScope(Context cx) {
		pop(cx, SCOPES_KEY);
	}

	public static int getScopeStackSize(Context cx) {
		return stack(cx, SCOPES_KEY).size();
	}

	public static void pushCallMeta(Context cx, Object meta) {
		stack(cx, METAS_KEY).add(meta);
	}

	public static void popCallMeta(Context cx) {
		pop(cx, METAS_KEY);
	}

	/** The call metas, most recent first. */
	public static ArrayList<Object> getMetaStackAsArrayList(Context cx) {
		ArrayList<Object> list = new ArrayList<>(stack(cx, METAS_KEY));
		Collections.reverse(list);
		return list;
	}

	public static Object getCurrentMetadata(Context cx) {
		ArrayList<Object> stack = stack(cx, METAS_KEY);
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public static boolean isLegacyStrictMode(Context cx) {
		return Boolean.TRUE.equals(cx.getThreadLocal(STRICT_KEY));
	}

	public static void setLegacyStrictMode(Context cx, boolean strict) {
		cx.putThreadLocal(STRICT_KEY, strict);
	}

	@SuppressWarnings("unchecked")
	private static void pop(Context cx, Object key) {
		ArrayList<Object> stack = stack(cx, key);
		if (!stack.isEmpty())
			stack.remove(stack.size() - 1);
	}

	private static ArrayList<Object> stack(Context cx, Object key) {
		ArrayList<Object> stack = (ArrayList<Object>) cx.getThreadLocal(key);
		if (stack == null) {
			stack = new ArrayList<>();
			cx.putThreadLocal(key, stack);
		}
		return stack;
	}

	// ---- Context and ContextFactory statics

	public static int getEnterCount(Context cx) {
		try {
			return fEnterCount.getInt(cx);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setDefaultFeatureSet(IFeatureSet fs) {
		fDefaultFeatureSet = fs;
	}

	public static IFeatureSet getLegacyFeatureSet(Context cx) {
		return LEGACY;
	}

	public static IFeatureSet getES5FeatureSet(Context cx) {
		return ES5;
	}

	/** The class shutter of the current Context, or null. */
	public static ClassShutter getClassShutter() {
		Context cx = Context.getCurrentContext();
		return cx == null ? null : cx.getClassShutter();
	}

	public static boolean isProhibitedClass(ClassShutter cs, String className) {
		return !cs.visibleToScripts(className);
	}

	public static void setRoot(Scriptable root) {
		fRoot = root;
	}

	/**
	 * Checks that everything the other members rely on is reachable on this Rhino; throws if not.
	 */
	public static void glideExtensionsPresent() {
		if (fEnterCount == null || !(SecurityController.global() instanceof CountingController))
			throw new IllegalStateException("Rhino internals not reachable");
	}

	/**
	 * Whether the engine itself is looking up a standard constructor, as stock Rhino does in the
	 * top scope for the prototype of each new function or object (unless that scope is a TopLevel);
	 * a script's own lookups are not.
	 */
	public static boolean isBuiltinLookup() {
		return StackWalker.getInstance().walk(frames -> frames.limit(16).anyMatch(f ->
				f.getClassName().equals(TopLevel.class.getName()) && f.getMethodName().equals("getBuiltinPrototype")));
	}

	// ---- object metadata

	public static void setObjectMeta(Scriptable s, Object meta) {
		fObjectMeta.put(s, meta);
	}

	public static Object getObjectMeta(Scriptable s) {
		return fObjectMeta.get(s);
	}

	/** The object's own metadata, else the nearest one up its prototype chain. */
	public static Object getObjectMetaData(Scriptable s) {
		for (Scriptable o = s; o != null; o = o.getPrototype()) {
			Object meta = fObjectMeta.get(o);
			if (meta != null)
				return meta;
		}
		return null;
	}

	// ---- decompiling

	/** Decompiles a function or script (compiled, interpreted or a NativeScript). */
	public static String decompile(Object f, int indent, int flags) {
		if (f instanceof NativeScript)
			return ((NativeScript) f).decompile(indent, flags);
		return ((BaseFunction) f).decompile(indent, flags);
	}

	/** The function's header and arity without its source. */
	public static String decompileNoSource(Object f, int indent) {
		BaseFunction fn = (BaseFunction) f;
		StringBuilder sb = new StringBuilder("function ").append(fn.getFunctionName()).append("() {\n");
		for (int i = 0; i < indent; i++)
			sb.append(' ');
		return sb.append("[native code, arity=").append(fn.getArity()).append("]\n}\n").toString();
	}

	public static boolean isNativeScript(Object o) {
		return o instanceof NativeScript;
	}

	// ---- standard objects

	/** A top Java package using the loader, with the given packages defined, parented by scope. */
	public static NativeJavaPackage initJavaTopPackage(ClassLoader loader, Scriptable scope, String[] packages) {
		NativeJavaTopPackage top = new NativeJavaTopPackage(loader);
		top.setPrototype(ScriptableObject.getObjectPrototype(scope));
		top.setParentScope(scope);
		for (String p : packages)
			top.forcePackage(p, scope);
		return top;
	}

	/** Defines the JSON object in scope under the given name. */
	public static void initJSON(Scriptable scope, String name, boolean sealed) {
		NativeJSON.init(scope, sealed);
		if (!"JSON".equals(name))
			ScriptableObject.defineProperty(scope, name, ScriptableObject.getProperty(scope, "JSON"), ScriptableObject.DONTENUM);
	}

	// ---- class loader counts

	public static int getClassCount(ClassLoader loader) {
		return loader instanceof CountingLoader ? ((CountingLoader) loader).fClasses : 0;
	}

	public static int getBytecodeLength(ClassLoader loader) {
		return loader instanceof CountingLoader ? ((CountingLoader) loader).fBytes : 0;
	}

	public static int getTotalClasses() {
		return fTotalClasses.get();
	}

	public static long getTotalBytecodeLength() {
		return fTotalBytes.get();
	}

	public static int getLoaders() {
		return fLoaders.get();
	}

	public static int getUnloads() {
		return fUnloads.get();
	}

	/** Counts the classes and bytes it defines, and its own creation and collection. */
	static final class CountingLoader extends DefiningClassLoader {
		private volatile int fClasses;
		private volatile int fBytes;

		CountingLoader(ClassLoader parent) {
			super(parent);
			fLoaders.incrementAndGet();
			fCleaner.register(this, fUnloads::incrementAndGet);
		}

		@Override
		public Class<?> defineClass(String name, byte[] data) {
			Class<?> c = super.defineClass(name, data);
			fClasses++;
			fBytes += data.length;
			fTotalClasses.incrementAndGet();
			fTotalBytes.addAndGet(data.length);
			return c;
		}
	}

	/** Hands out counting loaders; no security domains. */
	static final class CountingController extends SecurityController {
		@Override
		public GeneratedClassLoader createClassLoader(ClassLoader parent, Object securityDomain) {
			return new CountingLoader(parent);
		}

		@Override
		public Object getDynamicSecurityDomain(Object securityDomain) {
			return securityDomain;
		}

		@Override
		public Object callWithDomain(Object securityDomain, Context cx, Callable callable, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			return callable.call(cx, scope, thisObj, args);
		}
	}
}
