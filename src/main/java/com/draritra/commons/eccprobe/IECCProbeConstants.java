package com.draritra.commons.eccprobe;

/**
 * Constants used by the ECC probe system 
 */
public interface IECCProbeConstants 
{
	public final static String PROBE_CLASS = "probe_class";
	
	public final static String LOCK_STRING = "eccprobelock";
	
	public final static String COMMONS_ECCPROBE_CONTAINER = "com.draritra.commons.eccprobe";
	
	/**
	 * Property holding the node agent id; DEFAULT_NODE_AGENT_ID is its default value.
	 */
	public final static String NODE_AGENT_ID_PROPERTY = "glide.eccprobe.node_agent_id";
	
	public final static String DEFAULT_NODE_AGENT_ID = "NODE_AGENT";
	
	/** Configure max number of probes to be queued per run. */
	public final static String PROBE_MAX_LIMIT_PROPERTY = "glide.eccprobe.max_queued_probes_per_run";
	
	/** Default max number of probes to be queued per run. */
	public final static int DEFAULT_PROBE_MAX_LIMIT = 10;
	
	public final static String ECCPROBE_DEBUG_PROPERTY = "glide.eccprobe.debug";

	public final static int MAX_SPINS = 100;
	
	/**
	 * Package list; it holds only the commons probe package.
	 */
	public final static String[] ECCPROBE_PACKAGES = new String[]{ COMMONS_ECCPROBE_CONTAINER };
	
}
