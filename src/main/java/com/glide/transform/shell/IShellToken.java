package com.glide.transform.shell;

/**
 * This interface provides the base method for shell type escaping methods.
 */

public interface IShellToken {

	public enum ShellType {
		BASH
	} 

	/**
	 * Escapes a single shell argument.
	 *  
	 * @param argument
	 * @return String - escaped String with default packaging
	 */
	public String escapeShellArgument(String argument);

}
