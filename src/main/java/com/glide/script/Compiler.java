/*
 * Compiles JavaScript expression strings into Rhino Script objects and caches them in a shared
 * static LFU cache keyed by a compact form of the expression. compile looks up the key and returns
 * a cached script on a hit. On a miss it compiles under a class-level lock, stores the result and
 * occasionally logs statistics. Evicted entries are handed to InterpretedCompiler, or counted to
 * trigger a periodic garbage collection. Static counters, the cache and the cache-size property
 * are shared by all instances, and the maintenance methods rebuild or inspect that cache.
 */
package com.glide.script;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.glide.script.api.GlideScriptable;
import com.glide.sys.cache.ConcurrentLFUCache;
import com.glide.util.GlideProperty;
import com.glide.util.IConstants;
import com.glide.util.IProperties;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.ThresholdStopWatch;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.HashMap;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.DefiningClassLoader;
import org.mozilla.javascript.IPackageScope;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

@GlideScriptable(name = "GlideCompiler")
public class Compiler implements IProperties, IConstants, ICacheDetailConstants
{
	public Compiler() { }
	
	private static final String GLIDE_SCRIPT_COMPILER_KEY_LENGTH 	= "glide.script.compiler.key_length";
	private static final String GLIDE_SCRIPT_COMPILER_FLUSH_COUNT = "glide.script.compiler.flush_count";
	private static final String GLIDE_CACHE_SIZE_SYSCACHE_EXPRESSION = "glide.cache.size.syscache_expression";
	public static final String RHINO_INTERPRETED_CODE_CLASSNAME = "InterpretedFunction"; //Rhino-determined

	/**
	 * Builds a fresh cache and replaces fExpressions, so every previously cached script is
	 * dropped; it runs at class load, on a cache-size property change and from resetCompiler.
	 */
	private static void initCache()
	{
		// A configured size of zero or less is raised to 1, so the cache always has room for one
		// entry.
		int cacheSize = Math.max(1, fCacheSize.getInt());
		
		fExpressions = new ConcurrentLFUCache() {
			private int fCompiledRemovals;
			
			@Override
			protected void evict(Object key, Object value)

			{
				super.evict(key, value);
				
				/**
				 * Clean up after an evicted script: interpreted functions are handed
				 * to InterpretedCompiler, compiled ones trigger a periodic GC.
				 */
				CompiledScript cs = (CompiledScript) value;
				
				//Look at our classname for a hint
				Script script = cs.getScript();
				
				// Interpreted scripts are recognised only by Rhino's simple class name, so a
				// renamed class would fall into the compiled branch.
				if (script.getClass().getSimpleName().equals(RHINO_INTERPRETED_CODE_CLASSNAME)) {
					InterpretedCompiler.onRemoval(script);

				} else {
					//Only collect garbage once every fFlushCount removals
					fCompiledRemovals++;
					// With the default flush count of 1000, the 1000th, 2000th and later removals
					// of compiled scripts each call System.gc().
					if ((fCompiledRemovals % fFlushCount.getInt()) == 0)
					{
						Log.info("### Compiler calling System.gc() after removals: " + fCompiledRemovals);
						System.gc();
					}
				}
			}
		};
		//Choose minimum number of keys to start with so there's a 10% gap before evictions
		double MARGIN_RATIO = 1.1;
		// For example, cacheSize 1100 gives an eviction limit of 1100/1.1 = 1000 and a gap of 100;
		// cacheSize 1 gives a limit of 1 and a gap of 0.
		int evictionLimit = (int)Math.max(1, (cacheSize / MARGIN_RATIO));
		fExpressions.setMaxSize(evictionLimit, (cacheSize - evictionLimit));
		fExpressions.setName("syscache_expression");
		Log.infoNoBroadcast(String.format("Initialized syscache_expression: limit at %d, evicts to %d", cacheSize, evictionLimit));
	}
	
	private static final GlideProperty fFlushCount = new GlideProperty(GLIDE_SCRIPT_COMPILER_FLUSH_COUNT, 1000);
	
	private static final GlideProperty fKeyLength = new GlideProperty(GLIDE_SCRIPT_COMPILER_KEY_LENGTH, 300); 
	
	private static final GlideProperty fLogSizeofErrors = new GlideProperty(ICacheDetailConstants.GLIDE_LOG_SIZEOF_ERRORS);
	
	/**
	 * Changing this property rebuilds the cache through initCache, so all compiled scripts must be
	 * recompiled on their next use.
	 */
	private static GlideProperty fCacheSize = new GlideProperty(GLIDE_CACHE_SIZE_SYSCACHE_EXPRESSION) {
		@Override
		public void notify(String propertyName, String changedFrom, String changedTo)

	    {
			super.notify(propertyName, changedFrom, changedTo);
			initCache();
			System.gc();
			Log.info("Expression cache reinitialized to size: " + getInt());
		}
	};
	
	protected static ConcurrentLFUCache fExpressions;
	protected static long fLastStats;
	
	private static long fCompileTime;
	private static long fCompiles;
	
	protected static final GlideProperty fLogCompiles = new GlideProperty("glide.scriptcompiler.log_compiles");
	
	static {
		initCache();
	}
	
	/**
	 * The cacheKey argument is only used as the script source name; the real cache key is always
	 * recomputed by createKey from the scope and the expression.
	 */
	Script compile(Scriptable scope, String expression, String cacheKey, Context cx) throws IOException
	{
		String name = cacheKey;
		cacheKey = createKey(cx, scope, expression);
		
		// This first lookup takes no lock, so the common hit path never waits on compiling
		// threads.
		CompiledScript cScript = (CompiledScript) fExpressions.get(cacheKey); 

		if (cScript != null) {
			cScript.hit();
			return cScript.getScript();
		}
		
		// The lookup is repeated under the lock so that two threads missing the same key do not
		// both compile it and overwrite each other's entry.
		synchronized(getClass()) {
			cScript = (CompiledScript) fExpressions.get(cacheKey);
			if (cScript != null) {
				cScript.hit();
				return cScript.getScript();
			}
			
			cScript = new CompiledScript(compile0(expression, name, cx));
			// A fresh entry counts its first use, so the hit count equals the number of times the
			// script was returned.
			cScript.hit();

			fExpressions.put(cacheKey, cScript);

			// This runs after compile0 has incremented fCompiles, so it is checked with the new
			// count inside the lock.
			if(shouldLogStats())
				logCompileStats();
		}
		
		return cScript.getScript();
	}

	/**
	 * Compiles a single expression without touching the cache and adds the stopwatch time to the
	 * static compile-time and compile-count totals.
	 */
	protected Script compile0(String expression, String name, Context cx) throws IOException {
		int slowTime = 100;
		if (fLogCompiles.isTrue())
			slowTime = -1;
		
		ThresholdStopWatch sw = new ThresholdStopWatch(slowTime);
				
		Reader in = new StringReader(expression);

		if (StringUtil.nil(name))
			name = "<refname>"; //default Rhino script sourcename
		
		// Rhino compiles with starting line number 1 and no security domain; a null or empty name
		// becomes "<refname>" first.
		Script script = cx.compileReader(in, name, 1, null);
		
		sw.log("ScriptCompiler", expression);
		
		// When compile logging is on and the script class came from a DefiningClassLoader, the
		// number of classes and the bytecode size generated for this compile are logged.
		if (fLogCompiles.isTrue()) {
			NumberFormat nf = NumberFormat.getInstance();
			ClassLoader cl = script.getClass().getClassLoader();
			if (cl instanceof DefiningClassLoader) {
				DefiningClassLoader dcl = (DefiningClassLoader) cl;
				Log.info("Classes generated for " + name + ": " + nf.format(RhinoShim.getClassCount(dcl)) +
						", bytecode length: " + nf.format(RhinoShim.getBytecodeLength(dcl)));
			}
		}
		
		incrementCounters(sw);
		return script;
	}
	
	/**
	 * True on every 100th compile, such as the 100th or 200th, unless stats were logged within the
	 * last 2000 ms. Before any logging fLastStats is 0, so the first check always passes the time
	 * test.
	 */
	protected boolean shouldLogStats()
	{
		return fCompiles % 100 == 0 && !recentlyLoggedStats();
	}
	
	protected boolean recentlyLoggedStats()
	{
		long now = System.currentTimeMillis();
		
		return (now - fLastStats < 2000);
	}

	private void incrementCounters(ThresholdStopWatch sw)
	{
		fCompileTime += sw.getTime();
		fCompiles++;
	}
	
	/**
	 * A null expression maps to the empty key. Expressions shorter than
	 * glide.script.compiler.key_length (default 300) are their own key, with "es5" prepended for
	 * ES5 scopes so the same text compiled under different feature sets gets separate entries.
	 */
	protected String createKey(Context cx, Scriptable scope, String expression)
	{
		//Create a smaller key that represents the expression, to put into the cache
		
		if (expression == null)
			return "";
		
		//Prepend 'es5' to the key for ES5 expressions to segment them from non-ES5.
		String es5 = isES5Scope(cx, scope) ? "es5" : "";
		
		// With the default of 300, a 299-character expression is stored whole and a 300-character
		// one takes the long-key path.
		if (expression.length() < fKeyLength.getInt())
			return es5 + expression;

		//Long expressions are keyed by hash code, length, head, a hash-dependent
		//slice and tail, to make collisions unlikely.
		StringBuffer sb = new StringBuffer(300);
		sb.append(es5);
		sb.append(expression.hashCode());
		sb.append(":");
		sb.append(expression.length());
		sb.append(":");
		// The head is at most 128 characters and never includes the last character, so for a
		// 300-character expression this takes characters 0 to 127.
		sb.append(expression.substring(0, Math.min(128, (expression.length() - 1))));
		sb.append(":");

		// For example, a length of 400 and a hash code of 1234 give i = 34, so characters 34 to 43
		// are appended. A negative hash code gives a negative i and no slice.
		int i = expression.hashCode() % expression.length();
		if (i > 0 && i < (expression.length() - 1)) {
			int max = Math.min(i + 10, expression.length());
			//Slice at a hash-dependent position
			sb.append(expression.substring(i, max));
		}
		
		sb.append(":");
		// The tail is the last 128 characters, or the whole expression if it is shorter.
		sb.append(expression.substring(Math.max(0, (expression.length() - 128)), expression.length()));
		return sb.toString();
	}
	
	/**
	 * A scope counts as ES5 only if it is an IPackageScope whose feature set is the very same
	 * object RhinoShim returns as the ES5 feature set.
	 */
	private boolean isES5Scope(Context cx, Scriptable scope)
	{
		//Check the feature set of the scope and return true if it's an ES5 scope.		
		if (!(scope instanceof IPackageScope))
			return false;
		
		IPackageScope pkgScope = (IPackageScope) scope;
		return pkgScope.getRhinoFeatureSet() == RhinoShim.getES5FeatureSet(cx);
	}
	
	/**
	 * Logs compile totals, Rhino class and loader counts, interpreted-compiler stats and cache
	 * stats, then stamps fLastStats, which suppresses shouldLogStats for the next 2000 ms.
	 */
	@GlideScriptable
	public static void logCompileStats()
	{
		Log.info("#### Compiler Stats ####");
		NumberFormat nf = NumberFormat.getInstance();
		Log.info("Compiles: " + nf.format(fCompiles) + ", time: " + nf.format(fCompileTime) + "ms");
		int classes = RhinoShim.getTotalClasses();
		long bcl = RhinoShim.getTotalBytecodeLength();
		Log.info("Total classes: " + nf.format(classes) +
				", bytecode length: " + nf.format(bcl));
		
		int loaders = RhinoShim.getLoaders();
		int unloads = RhinoShim.getUnloads();
		int existing = loaders - unloads;
		Log.info("Total loaders created: " + loaders + ", unloaded: " + unloads + ", existing: " + existing);
		
		InterpretedCompiler.logCompileStats();

		Log.info("Cache " + fExpressions.getStats());

		fLastStats = System.currentTimeMillis();
	}
	
	public static void resetCompileStats()
	{
		fCompileTime = 0;
		fCompiles = 0;
	}

	/**
	 * Drops every cached script by rebuilding the cache, then requests garbage collection twice
	 * with a two-second pause in between.
	 */
	@GlideScriptable(roleRequired="maint")
	public static void resetCompiler() 
	{
		initCache();
		Log.info("### Compiler reset - new cache instantiated");
		System.gc();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) { }
		Log.info("### Compiler reset complete");
		System.gc();
	}

	@GlideScriptable(roleRequired="maint")
	public static ConcurrentLFUCache getAllCache()
	{
		return fExpressions;
	}
	
	@GlideScriptable
	public static String getCacheDetails(String key) throws InstantiationException, IllegalAccessException
	{
		return getCacheDetails(key, false);
	}
	
	/**
	 * Formats the map from getCacheDetails0 as text, or returns null when the key is not in the
	 * cache; the classes line appears only for scripts loaded by a DefiningClassLoader.
	 */
	@GlideScriptable(roleRequired="maint")
	public static String getCacheDetails(String key, boolean showFunctionSource) throws InstantiationException, IllegalAccessException
	{
		HashMap hm = getCacheDetails0(key, showFunctionSource);

		if (hm == null)
			return null;
		
		StringBuffer sb = new StringBuffer();

		sb.append("Class: " + hm.get(CLASS) + "\n");
		sb.append("Created: " + hm.get(CREATED) + " by thread " + hm.get(CREATED_BY) + "\n");
		sb.append("Hits: " + hm.get(HITS) + "\n");
		if (hm.containsKey(CLASSES))
			sb.append("Classes: " + hm.get(CLASSES) +
				", bytecode length: " + hm.get(BYTECODE_LENGTH) + "\n");
		sb.append("ClassLoader: " + hm.get(CLASSLOADER) + "\n");
		sb.append("Size of: " + hm.get("size") + "\n");

		sb.append("Script:\n" + hm.get("script"));
		if (hm.containsKey(STACK))
			sb.append("Stack:\n" + hm.get(STACK));
		
		return sb.toString();
	}
	
	/**
	 * The key must be a cache key as produced by createKey, not a raw source name. The result maps
	 * the ICacheDetailConstants keys plus "size" and "script" to strings.
	 */
	public static HashMap<String, String> getCacheDetails0(String key, boolean showFunctionSource) throws InstantiationException, IllegalAccessException
	{
		CompiledScript s = (CompiledScript) fExpressions.get(key);
		if (s == null)
			return null;
		
		Script script = s.getScript();
		
		Class clazz = script.getClass();
		
		HashMap<String, String> hm = new HashMap<String, String>();
		
		hm.put(CLASS, clazz.getName());
		hm.put(CREATED, s.getCreatedDate().toString());
		hm.put(CREATED_BY, s.getCreatedBy());
		hm.put(HITS, Integer.toString(s.getHits()));
		
		ClassLoader cl = clazz.getClassLoader();
		if (cl instanceof DefiningClassLoader) {
			DefiningClassLoader dcl = (DefiningClassLoader) cl;

			hm.put(CLASSES, Integer.toString(RhinoShim.getClassCount(dcl)));
			hm.put(BYTECODE_LENGTH, Integer.toString(RhinoShim.getBytecodeLength(dcl)));
		}
		
		try {
			hm.put("size", Long.toString(RamUsageEstimator.sizeOf(script)));
			
		} catch (Exception e) {
			//sizeof can fail on some objects - record -1 instead
			if (fLogSizeofErrors.isTrue()) {
				Log.error("sizeof error: " + script.getClass().getName());
				Log.error(e.getMessage());
			}
			// A size of -1 marks that the estimate failed; the error is logged only when
			// glide.log.sizeof.errors is true.
			hm.put("size", Integer.toString(-1));
		}
		hm.put(CLASSLOADER, clazz.getClassLoader().toString());
		
		if (!clazz.getSimpleName().startsWith("Interpreted")) {
			script = (Script) clazz.newInstance();
			if (RhinoShim.isNativeScript(script)) {
				String body = RhinoHelper.decompileScript(script, showFunctionSource);
				hm.put("script", body);
			} else if (script instanceof NativeFunction) {
				String body = RhinoHelper.decompileScript((NativeFunction) script, showFunctionSource);
				hm.put("script", body);
			}
		}
		
		if (StringUtil.notNil(s.getStackTrace()))
			hm.put(STACK, s.getStackTrace());
		
		return hm;
	}
}
