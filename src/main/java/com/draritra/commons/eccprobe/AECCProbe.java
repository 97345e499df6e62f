/*
 * Base for ECC probes that scripts can call. A subclass supplies probe(), while nearly every other
 * method forwards unchanged to the IECCProbeProxy given at construction, which holds the
 * parameters, payload, result elements and error state. The probe's own state is only the proxy
 * reference and the valid flag set by initProbe. preProcess and postProcess are empty hooks, and
 * preExecuteScript runs a named script object's run function with this probe as its argument.
 */
package com.draritra.commons.eccprobe;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.dorrerio.ecc.IECC;
import com.draritra.discovery.IDiscoveryConstants;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to represent a basic ECC probe.  This can be extended by a 'developer'
 * to provide the implementation for a CUSTOM probe.  Most calls are delegated
 * to the probe proxy.
 */

@GlideScriptable
public abstract class AECCProbe implements IECCProbe, IECCProbeConstants, IECC, IDiscoveryConstants {
	
	/**
	 * Each delegating method dereferences this, so it must be non-null before any of them is
	 * called.
	 */
	protected IECCProbeProxy fProxy;
	
	/**
	 * False until initProbe runs; isValid reports it.
	 */
	protected boolean fValid = false;
	
	/**
	 * Name of the function that preExecuteScript calls on the script object.
	 */
	protected static final String SCRIPT_PREEXECUTE_RUN_FUNCTION = "run";
	
	/**
	 * Create a new probe with the given proxy.
	 * 
	 * @param p the proxy that calls are delegated to
	 */
	public AECCProbe(IECCProbeProxy p) {
		fProxy = p;
	}
	
	/**
	 * Initialize the probe -- this marks it as valid
	 */
	public void initProbe() {
		fValid = true;
	}
	
	/**
	 * Preexecuted Script
	 * To pre-execute, the script requires the following as an argument: {'run' : function(probe){}}
	 * @param theScriptKey script object name; nothing is run when it is empty
	 */
	protected void preExecuteScript(String theScriptKey) {
		if (StringUtil.notNil(theScriptKey)) {
			Object[] args = { this };
			// The probe itself is the only argument, matching the run(probe) function the script
			// object must define.
			callScriptObject(theScriptKey, SCRIPT_PREEXECUTE_RUN_FUNCTION, args);
		}
	}
	
	public boolean isValid() {
		return fValid;
	}
	

	/**
	 * The probe's own work, and the only abstract method a subclass must implement.
	 */
	public abstract void probe();
	
	public void setError(String e) {
 		fProxy.setError(e);
	}
	
	public void setError(Throwable t) {
		fProxy.setError(t);
	}
	
	public void cancelResponse() {
		fProxy.cancelResponse();
	}
	
	public void appendWarning(String warn) {
		fProxy.appendWarning(warn);
	}
	
	public void createOutputResult(String output) {
		fProxy.createOutputResult(output);
	}
	
	/**
	 * Empty hook; a subclass may override it, for example to pre-execute a script.
	 */
	public void preProcess() {
	}
	
	public void process() {
		// Processing happens in the proxy, not in this class.
		fProxy.process();
	}
	
	/**
	 * Empty hook, like preProcess.
	 */
	public void postProcess() {
	}
	
	public void runWorker() {
		fProxy.runWorker();
	}
	
	/**
	 * Marked GlideScriptable, as are the other parameter and payload methods marked here, so
	 * scripts handed this probe can call it.
	 */
	@GlideScriptable
	public boolean hasParameter(String key) {
		return fProxy.hasParameter(key);
	}
	
	@GlideScriptable
	public String getParameter(String key) {
		return fProxy.getParameter(key);
	}
	
	public Element getElementParameter(String key) {
		return fProxy.getElementParameter(key);
	}
	
	public StopWatch getStopWatch() {
		return fProxy.getStopWatch();
	}
	
 	/**
 	 * The default goes to the proxy, which decides when to use it.
 	 */
 	@GlideScriptable
	public String getParameter(final String key, final String defaultValue) {
		return fProxy.getParameter(key, defaultValue);
	}
	
	@GlideScriptable
	public Map<String, String> getParameters() {
		return fProxy.getParameters();
	}
	
	public int getIntParameter(String key) {
		return fProxy.getIntParameter(key);
	}
	
	public int getIntParameter(String key, int defVal) {
		return fProxy.getIntParameter(key, defVal);
	}
	
	public long getLongParameter(String key) {
		return fProxy.getLongParameter(key);
	}
	
	public long getLongParameter(String key, long defVal) {
		return fProxy.getLongParameter(key, defVal);
	}
	
	public boolean getBooleanParameter(String key) {
		return fProxy.getBooleanParameter(key);
	}
	
	public boolean getBooleanParameter(String key, boolean defVal) {
		return fProxy.getBooleanParameter(key, defVal);
	}
	
	public String getAgentName() {
		return fProxy.getAgentName();
	}
	
	public boolean isDebugging() {
		return fProxy.isDebugging();
	}
	
	public void setDebugging(boolean b) {
		fProxy.setDebugging(b);
	}
	
	public void setDebugLevel(int level) {
		fProxy.setDebugLevel(level);
	}
	
	public int getDebugLevel() {
		return fProxy.getDebugLevel();
	}
	
	@GlideScriptable
	public void setParameter(String param, String value) {
		fProxy.setParameter(param, value);
	}
	
	@GlideScriptable
	public void setAttribute(String attrib, String value) {
		fProxy.setAttribute(attrib, value);
	}
	
	/**
	 * The int value goes to the proxy's own int overload; no string conversion happens here.
	 */
	public void setAttribute(String attrib, int value) {
		fProxy.setAttribute(attrib, value);
	}
	

	public Element createElement(String name) {
		return fProxy.createElement(name);
	}
	
	public Element createElement(String name, String value) {
		return fProxy.createElement(name, value);
		
	}
	public Element createCDATAElement(String name, String value) {
		return fProxy.createCDATAElement(name, value);
	}
	
	public Element newResult() {
		return fProxy.newResult();
	}
	
	public boolean haveResult() {
		return fProxy.haveResult();
	}
	
	public void setCurrent(Element element) {
		fProxy.setCurrent(element);
	}
	
	public Element getCurrentElement() {
		return fProxy.getCurrentElement();
	}
	
	/**
	 * pop, setCurrent and getCurrentElement all act on the proxy's current element, so their
	 * effects are shared with anything else using the same proxy.
	 */
	public void pop() {
		fProxy.pop();
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation of IECCWorker
	//
	/**
	 * Get the payload.
	 */
	@GlideScriptable
	public XMLDocument getPayload() {
		return fProxy.getPayload();
	}
	
	@GlideScriptable
	public void setPayload(XMLDocument payload) {
		fProxy.setPayload(payload);
	}
	
	public void setOutput(String output) {
		fProxy.setOutput(output);
	}
	
	public String getOutput() {
		return fProxy.getOutput();
	}
	
	public boolean isSubProbe() {
		return fProxy.isSubProbe();
	}
	
	public void setSubProbe(boolean isSub) {
		fProxy.setSubProbe(isSub);
	}
	
	public void setErrorMessage(String error) {
		fProxy.setErrorMessage(error);
	}
	
	public String getErrorMessage() {
		return fProxy.getErrorMessage();
	}
	
	public void setHaveResult(boolean hasResult) {
		fProxy.setHaveResult(hasResult);
	}
	
	public void queue() {
		fProxy.queue();
	}
	
	public void start() {
		fProxy.start();
	}
	
	public void setMonitor(IECCQueueMonitor m) {
		fProxy.setMonitor(m);
	}
	
	public void setName(String name) {
		fProxy.setName(name);
	}
	
	public Document getPayloadDoc() {
		return fProxy.getPayloadDoc();
	}
	
	/**
	 * Calls a function in a probe-scope script object.
	 * @param theScript - script object name.
	 * @param theFunction - function on theScript to call
	 * @param theFunctionArgs - arguments to theFunction
	 */
	public void callScriptObject (String theScript, String theFunction, Object[] theFunctionArgs){
		// This is also the path preExecuteScript takes; the proxy finds and runs the script.
		fProxy.callScriptObject(theScript, theFunction, theFunctionArgs);
	}
	
	public IECCWorker getWorker() {
		// The probe is its own IECCWorker, so the returned worker delegates to the same proxy.
		return this;
	}
}
