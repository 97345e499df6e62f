package com.glide.transform.shell;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class should not be instantiated.
 */

public class ShellTokenFactory {
	
	private ShellTokenFactory() {}

	private static final Map<IShellToken.ShellType, IShellToken> shellTokenUtils;

	static {
		shellTokenUtils = new EnumMap<IShellToken.ShellType, IShellToken>(IShellToken.ShellType.class);
		shellTokenUtils.put(IShellToken.ShellType.BASH, new BashShellToken());
	}

	/**
	 * Returns the escaping utility for the given shell type, or null if there is none.
	 */
	public static IShellToken getShellEscapeUtil(IShellToken.ShellType type) {
		return shellTokenUtils.get(type);
	}

}
