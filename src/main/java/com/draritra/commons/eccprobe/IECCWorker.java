package com.draritra.commons.eccprobe;

import com.glide.util.StopWatch;
import com.glide.util.XMLDocument;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Worker side of an ECC probe: parameters, result elements, payload, output and error state.
 * AECCProbe implements every method by delegating to its proxy.
 */
public interface IECCWorker {

	public void preProcess();
	
	public void process();
	
	public void runWorker();
	
	public boolean hasParameter(String name);
	
	public Map<String, String> getParameters();
	
	public String getParameter(String name);
	
	public Element getElementParameter(String name);
	
	public StopWatch getStopWatch();
	
	public String getParameter(String name, String defval);
	
	public int getIntParameter(String name) ;
	
	public int getIntParameter(String name, int defval);
	
	public long getLongParameter(String name);
	
	public long getLongParameter(String name, long defval);
	
	public boolean getBooleanParameter(String name);
	
	public boolean getBooleanParameter(String name, boolean defval);
	
	public String getAgentName();
	
	public boolean isDebugging();
	
	public void setDebugging(boolean b);
	
	public void setDebugLevel(int level);
	
	public int getDebugLevel();
	
	public void setParameter(String name, String value);
	
	public void setAttribute(String name, String value);
	
	public void setAttribute(String name, int value);
	
	public Element createElement(String name);
	
	public Element createElement(String name, String text);
	
	public Element createCDATAElement(String name, String data);
	
	public Element newResult();
	
	public boolean haveResult();
	
	public void setCurrent(Element elem);
	
	public Element getCurrentElement();
	
	public void pop();
	
	/**
	 * The payload is available both as an XMLDocument and as a DOM Document; setPayload takes the
	 * XMLDocument form.
	 */
	public XMLDocument getPayload();

	public Document getPayloadDoc();

	public void setPayload(XMLDocument payload);

	public void cancelResponse();
	
	public void setOutput(String output);

	public String getOutput();
	
	/**
	 * In AECCProbe this stays false until initProbe has run.
	 */
	public boolean isValid();
	
	public boolean isSubProbe();
	
	public void setSubProbe(boolean isSub);

	/**
	 * Set the error text
	 *
	 * @param errText
	 */
	public void setErrorMessage(String errText);
	
	/**
	 * Get the current error text.
	 */
	public String getErrorMessage();
	
	/**
	 * Whether there is a current result
	 */
	public void setHaveResult(boolean b);
	
	/**
	 * Allow this worker to queue itself
	 */
	public void queue();
	
	/**
	 * Allow this worker to start itself
	 */
	public void start();
	
	/**
	 * Sets the queue monitor for the worker. 
	 * @param m {@link IECCQueueMonitor}
	 */
	public void setMonitor(IECCQueueMonitor m);

	/** Sets the name of the worker thread. 
	 * @param name Name of the worker thread
	 */
	public void setName(String name);
	
}
