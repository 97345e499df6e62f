package com.draritra.commons.eccprobe;

import com.glide.communications.ProxyHostConfig;

/**
 * Target of the calls AECCProbe delegates. setProbe links the proxy back to the probe it serves.
 */
public interface IECCProbeProxy extends IECCProbe {
	
	void initProbe();

	/**
	 * Set the probe for which the call will finally be handled
	 * 
	 * @param probe
	 */
	void setProbe( AECCProbe probe );
	
	AECCProbe getProbe();
	
	public void probe();

	public void preProcess();

	public void postProcess();
	
	boolean isValid();
	
	/**
	 * Default implementations ignore the given config and report none.
	 */
	default void setProxyHostConfig(ProxyHostConfig ph) {};

	default ProxyHostConfig getProxyHostConfig() {return null;};
}
