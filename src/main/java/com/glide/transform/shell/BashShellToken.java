package com.glide.transform.shell;

public class BashShellToken implements IShellToken {

	private static final String SINGLE_QUOTE = "'";

	/**
	 * Wraps the argument in single quotes; embedded single quotes are closed,
	 * emitted inside double quotes and reopened.
	 */
	@Override
	public String escapeShellArgument(String argument) {

		char[] arr = argument.toCharArray();

		StringBuilder sb = new StringBuilder(SINGLE_QUOTE);
		for (char currentChar : arr) {
			if ('\'' == currentChar)
				sb.append("'\"'\"'");
			else
				sb.append(currentChar);
		}
		sb.append(SINGLE_QUOTE);

		return sb.toString();
	}

}
