/*
 * Holds one compiled Rhino script along with its creation time, the name of the thread that
 * created it, and a synchronized hit counter. When glide.scriptcompiler.store_stack_trace is true,
 * it also captures the creating call stack. Compiler stores these objects in its expression cache
 * and reads them back for eviction and cache reports.
 */
package com.glide.script;

import com.glide.util.GlideProperty;
import com.glide.util.IProperties;
import com.glide.util.Log;

import java.util.Date;

import org.mozilla.javascript.Script;

final class CompiledScript
implements IProperties
{
	/**
	 * Checked once per construction, so turning the property on only affects scripts compiled
	 * afterwards.
	 */
	private static final GlideProperty fStoreStack = new GlideProperty("glide.scriptcompiler.store_stack_trace");

	CompiledScript(Script s)
	{
		fScript = s;
		fCreated = new Date().getTime();
		fCreatedBy = Thread.currentThread().getName();
		if (fStoreStack.isTrue())
			fStackTrace = Log.getStackTrace(new RuntimeException());
	}
	
	Script getScript()
	{
		return fScript;
	}
	
	Date getCreatedDate()
	{
		return new Date(fCreated);
	}
	
	String getCreatedBy()
	{
		return fCreatedBy;
	}
	
	String getStackTrace()
	{
		return fStackTrace;
	}
	
	/**
	 * Synchronized because cache hits from many threads increment the same counter.
	 */
	synchronized void hit()
	{
		fHits++;
	}
	
	synchronized int getHits()
	{
		return this.fHits;
	}
	
	private long fCreated;
	private String fCreatedBy;
	private String fStackTrace;
	private Script fScript;
	private int fHits;
}
