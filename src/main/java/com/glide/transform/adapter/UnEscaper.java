/*
 * Turns backslash escape sequences in a string into the characters they stand for. A fixed table
 * of escapes is merged with any extra pairs passed to the constructor into one lookup map.
 * Unescape then scans the input once: it replaces hex code escapes and mapped escapes, and keeps
 * unknown escapes as written.
 */
package com.glide.transform.adapter;

import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UnEscaper
{
	/**
	 * The values serve as Matcher replacement strings, which is why the backslash entry holds two
	 * backslashes: appendReplacement reduces them to one.
	 */
	private static final String[][]	DEFAULT_VALID_ESCAPE_CHARACTERS	= { { "\\", "\\\\" },
			{ "t", "\t" }, { "r", "\r" }, { "n", "\n" },
			{ "R", System.getProperty("line.separator") } };
	private final Map<String, String>				fEscapedCharacters;
	private static final Pattern					ESCAPED_CHARACTER_PATTERN	= Pattern
			.compile("\\\\(?:[uU]([0-9a-fA-F]{4})|(.))");
	private static final Pattern					UNESCAPED_BACKSLASH		= Pattern
			.compile("(?<!\\\\)\\\\$");


	UnEscaper()
	{
		this(new String[0][]);
	}


	UnEscaper(String[][] escapedCharacters)
	{
		escapedCharacters = concatArrays(DEFAULT_VALID_ESCAPE_CHARACTERS, escapedCharacters);
		fEscapedCharacters = new HashMap<>(escapedCharacters.length);

		for (String[] characters : escapedCharacters)
		{
			// Extra pairs are put after the defaults, so an extra pair with the same key replaces
			// the default mapping.
			fEscapedCharacters.put(characters[0], characters[1]);
		}
	}


	private static String[][] concatArrays(String[][] a1, String[][] a2)
	{
		String[][] product = new String[a1.length + a2.length][];
		System.arraycopy(a1, 0, product, 0, a1.length);
		System.arraycopy(a2, 0, product, a1.length, a2.length);
		return product;
	}


	String unescape(String input) throws InvalidEscapeCharacterException
	{
		String text = input;

		if (text == null)
		{
			return "";
		}

		// A lone backslash at the end has nothing to escape, while an even pair of backslashes at
		// the end passes this check.
		if (UNESCAPED_BACKSLASH.matcher(text).find())
		{
			throw new InvalidEscapeCharacterException("Trailing unescaped backslash at end of string: "
					+ text);
		}

		Matcher matcher = ESCAPED_CHARACTER_PATTERN.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());

		while (matcher.find())
		{
			if (matcher.group(1) != null && !matcher.group(1).isEmpty())
			{
				// A backslash, u and the hex digits 0041 become the single character A.
				matcher.appendReplacement(buffer, new String(Character.toChars(
						Integer.parseInt(matcher.group(1), 16))));
				continue;
			}

			String group2 = matcher.group(2);
			String value = fEscapedCharacters.get(group2);

			if (value == null)
			{
				if (group2 == null)
				{
					throw new InvalidEscapeCharacterException("You are not allowed to escape: null");
				}
				else
				{
					try
					{
						// Unknown escapes are kept as written, so backslash-q stays backslash-q.
						// An escaped "$" turns the replacement into an invalid group reference,
						// which is reported as InvalidEscapeCharacterException.
						matcher.appendReplacement(buffer, "\\\\" + group2);
					}
					catch (Exception e)
					{
						throw new InvalidEscapeCharacterException("You are not allowed to escape: " + group2, e);
					}
				}
				continue;
			}
			else
			{
				matcher.appendReplacement(buffer, value);
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
