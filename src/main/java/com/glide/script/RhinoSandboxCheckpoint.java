package com.glide.script;

/**
 * A tag that a Scriptable scope has passed a sandbox security checkpoint
 */
final class RhinoSandboxCheckpoint {
	/**
	 * One shared marker suffices because the checks only test its type with instanceof.
	 */
	public static final RhinoSandboxCheckpoint INSTANCE = new RhinoSandboxCheckpoint();
	
	private RhinoSandboxCheckpoint() {
		
	}
}
