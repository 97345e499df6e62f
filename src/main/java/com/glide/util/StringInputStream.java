package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Input stream over the UTF-8 bytes of a string.
 */
@GlideScriptable(name="GlideStringInputStream")
public class StringInputStream extends ByteArrayInputStream implements ICharsetConstants {

	@GlideScriptable
	public static StringInputStream get(String input) {
		StringInputStream answer = null;
		try {
			answer = new StringInputStream(input);
		} // try
		catch (UnsupportedEncodingException e) {
			// won't happen
		} // catch
		return answer;
	} // get

	public StringInputStream(String input) throws UnsupportedEncodingException {
		super(input.getBytes("UTF-8"));
	} // c'tor

}
