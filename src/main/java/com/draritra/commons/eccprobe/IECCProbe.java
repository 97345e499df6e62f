package com.draritra.commons.eccprobe;

/**
 * Adds error reporting, warnings, output results and script-object calls to the worker operations.
 */
public interface IECCProbe extends IECCWorker  {

	public void setError(String err);
	
	
	public void setError(Throwable t);
	
	public void cancelResponse();
	
	/**
	 * Add a warning to the response.
	 * 
	 * @param warning the warning text
	 */
	public void appendWarning(String warning);

	public void createOutputResult(String text);

	public void callScriptObject(String scriptId, String functionName, Object[] functionParameters);
}
