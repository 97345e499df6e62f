package com.glide.util;

import com.glide.collections.StringList;
import com.glide.script.api.GlideScriptable;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.draritra.edgeencryption.EdgeEncryptedObject;
import com.draritra.edgeencryption.EdgeEncryptionUtil;
import com.draritra.edgeencryption.escaping.ContentEscapeType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.CharUtils;
import org.jsoup.Jsoup;

/**
 * Static methods for manipulating strings
 */
@GlideScriptable(name = "GlideStringUtil")
public class StringUtil implements IConstants, ICharsetConstants {
	// the newline characters needed to output a break in HTML
	static final String BR = "<br/>";

	private static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static final String ESC_SEQUENCE = "@99@";
	private static final String ESC_SEQUENCE1 = "@88@";
	private static final String ESC_SEQUENCE2 = "@77@";
	public static final String GLIDE_ARRAY_SEPARATOR = ",";
	public static final String GLIDE_KEY_VALUE_SEPARATOR = ":";
	private static IFastResolver fEscapeResolver;

	private static final RegexTransformSpec WHITESPACE_TO_SPACES = new RegexTransformSpec(Pattern.compile("[\\r\\t\\n\\f]"), " ");
	private static final RegexTransformSpec STRIP_DUPE_SPACES = new RegexTransformSpec(Pattern.compile("  "), " ");
	public static final String EMPTY_STRING = "";
	public static final Pattern WORD_PATTERN = Pattern.compile("[\\w']+");
	public static final String ANY_PLATFORM_LINE_SEPARATOR = "\r?\n";
	public static final String WINDOWS_LINE_SEPARATOR = "\r\n";
	public static final String UNIX_LINE_SEPARATOR = "\n";
	public static final String SPACE = " ";
	protected static final String GLIDE_VARIABLE_START_STRING = "${";
	protected static final String GLIDE_VARIABLE_END_STRING = "}";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Is this string nil or empty
	 * 
	 * @param pValue the string to test
	 * @return if the string is "nil" here
	 */
	@GlideScriptable
	public static boolean nil(String pValue) {
		return pValue == null || pValue.length() == 0;
	}

	/**
	 * Is this string not nil or empty
	 * 
	 * @param pValue the string to test
	 * @return if the string is not "nil" here
	 */
	@GlideScriptable
	public static boolean notNil(String pValue) {
		return !nil(pValue);
	}

	public static boolean isWhiteSpace(String s) {
		if (nil(s))
			return true;
		s = s.trim();
		if (s.length() == 0)
			return true;
		return false;
	}

	@GlideScriptable
	public static String pad(String s, int n, char c, boolean paddingLeft) {
		StringBuilder str = new StringBuilder(s);
		int strLength = str.length();
		if (n > 0 && n > strLength) {
			for (int i = 0; i <= n; i++) {
				if (paddingLeft) {
					if (i < (n - strLength))
						str.insert(0, c);
				} else {
					if (i > strLength) {
						str.append(c);
					}
				}
			}
		}

		return str.toString();
	}

	@GlideScriptable
	public static String right(String s, int n) {
		if (s == null)
			return null;
		if (n >= s.length())
			return s;
		return s.substring(s.length() - n);
	}

	/**
	 * Strips the given prefix from the given value if its not nil
	 * 
	 * @param value the value to strip the prefix
	 * @param prefix the prefix string
	 * @return
	 */
	public static String stripPrefix(String value, String prefix) {
		if (nil(value) || nil(prefix))
			return value;
		String answer = value;
		if (value.startsWith(prefix))
			answer = value.substring(prefix.length());
		return answer;
	}

	@GlideScriptable
	public static String stripSuffix(String value, String suffix) {
		if (nil(value) || nil(suffix))
			return value;
		String answer = value;
		if (value.endsWith(suffix)) {
			int x = answer.lastIndexOf(suffix);
			answer = value.substring(0, x);
		}
		return answer;
	}

	/**
	 * the subNull() method returns the string that is passed in as source unless it is null, in which case it returns the string passed
	 * as ifNull.
	 * 
	 * @param source the string to check
	 * @param ifNull the string to return if the source is null
	 *
	 */
	public static String subNull(String source, String ifNull) {
		if (source == null && ifNull != null)
			return ifNull;

		return source;
	}

	/**
	 * the subNil() method returns the string that is passed in as source unless it is nil, in which case it returns the string passed as
	 * ifNull.
	 * 
	 * @param source the string to check
	 * @param ifNull the string to return if the source is null
	 *
	 */
	public static String subNil(String source, String ifNull) {
		if (nil(source))
			return ifNull;

		return source;
	}

	/**
	 * the toBoolean() method returns true if the trimmed source is "true" (ignoring case) or "1"
	 * 
	 * @param s the string to check
	 */
	public static boolean toBoolean(String s) {
		if (nil(s))
			return false;
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return true;
		return false;
	}

	/**
	 * Split the input string using ',' as the separator
	 * 
	 * @param s the string to split
	 * @return list of values
	 */
	@GlideScriptable
	public static StringList split(String s) {
		return split(s, ",");
	}

	public static StringList split(String s, boolean trim) {
		return split(s, ",", trim);
	}

	/**
	 * Split the input string using a given separator. The result will have values trimmed
	 * 
	 * @param toDecode the string to split
	 * @param separator the separator character
	 * @return a list of the split values
	 */
	@GlideScriptable
	public static StringList split(String toDecode, String separator) {
		return split(toDecode, separator, true);
	}

	public static StringList split(String str, String separator, boolean trim) {
		if (trim) {
			return split(str, separator, String::trim);
		}
		return split(str, separator, Function.identity());
	}

	public static StringList split(String str, String separator, Function<String, String> transform) {
		StringList answer = new StringList();
		if (str == null)
			return answer;
		StringTokenizer st = new StringTokenizer(str, separator);
		while (st.hasMoreTokens()) {
			String value = st.nextElement().toString();
			answer.add(transform.apply(value));
		}
		return answer;
	}

	/**
	 * join a list of values based on the elements of the list using the given separator
	 * 
	 * @param al the array list
	 * @param separator the separator between values
	 * @return a string with all not null values separated by separator
	 */
	@GlideScriptable
	public static String join(List al, String separator) {
		return join(al, 0, separator);
	}

	/**
	 * join a list of values based on the elements of the list using a comma separator
	 * 
	 * @param al the array list
	 * @return a comma delimited string of all not nil values
	 */
	@GlideScriptable
	public static String join(List al) {
		return join(al, ",");
	}

	public static String join(List al, int index, String separator) {
		if (al == null)
			return EMPTY_STRING;
		StringBuilder answer = new StringBuilder();
		for (int x = index; x < al.size(); x++) {
			if (x > index)
				answer.append(separator);
			Object o = al.get(x);
			if (o != null) {
				String s = o.toString();
				answer.append(s.trim());
			}
		}
		return answer.toString();
	}

	/**
	 * Join a list of values based on the elements of the list using a comma separator
	 * 
	 * @param ar the array list
	 * @return a comma delimited string of all not nil values
	 */
	@SuppressWarnings("rawtypes")
	@GlideScriptable
	public static String join(Object[] ar) {
		return join(ar, ",");
	}

	/**
	 * Join a list of values based on the elements of the list using the given separator
	 * 
	 * @param ar the array list
	 * @return a string of all not null values separated by separator
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String join(Object[] ar, String separator) {
		return join(new ArrayList(Arrays.asList(ar)), separator);
	}

	/**
	 * HTML stripper. Strips out any HTML and text those values to a string
	 * 
	 * @param html
	 * @return the stripped html
	 */
	public static String stripHTML(String html) {
		if (nil(html))
			return html;
		return Jsoup.parse(html).text();
	}

	/**
	 * Remove double quotes from the passed in value
	 * 
	 * @param value
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String trimQuotes(String value) {
		StringBuilder answer = new StringBuilder();
		for (int x = 0; x < value.length(); x++) {
			if (value.charAt(x) != '\"')
				answer.append(value.charAt(x));
		}
		return answer.toString();
	}

	/**
	 * Trim trailing "whitespace" characters from a string
	 * 
	 * @param value the string to trim
	 * @return the string with trailing whitespace characters removed
	 */
	public static String trimTrailing(String value) {
		int len = value.length();
		int st = 0;
		char[] val = value.toCharArray();
		while ((st < len) && val[len - 1] <= ' ') {
			len--;
		}
		return len >= value.length() ? value : value.substring(st, len);
	}

	/**
	 * Test to see if a given string matches the content of a given array
	 * 
	 * @param test the string to test
	 * @param array the array
	 * @return if the string occurs in the array
	 */
	public static boolean isMemberOf(String test, Object[] array) {
		for (Object anArray : array) {
			if (test == null) {
				if (anArray == null)
					return true;
			} else if (test.equals(anArray))
				return true;
		}
		return false;
	}

	/**
	 * Is the string a positive integer, ie, only digits
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isPositiveInteger(String s) {
		if (nil(s))
			return false;

		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Test if a string can be converted to a number
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isNumeric(String s) {

		try {
			Double.parseDouble(s);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The old JDK parseInt code simply returns 0 if the parse fails. This is useful when you need 0 returned and you don't want too much
	 * spew in the log file.
	 * 
	 * @param sInt
	 * @return valid integer conversion or 0
	 */
	public static int parseInt(String sInt, int defaultValue) {
		int answer = defaultValue;
		if (!nil(sInt) && !("null".equals(sInt))) {
			try {
				answer = Integer.parseInt(sInt.trim());
			} catch (Exception e) {
				Log.error("Expensive integer conversion from: " + sInt, e);
			}
		}
		return answer;
	}

	/**
	 * The old JDK parseInt code simply returns 0 if the parse fails. This is useful when you need 0 returned and you don't want too much
	 * spew in the log file.
	 * 
	 * @param sInt
	 * @return valid integer conversion or 0
	 */
	public static int parseInt(String sInt) {
		return parseInt(sInt, 0);
	}

	/**
	 * The old JDK parseInt code simply returns 0 if the parse fails. This is useful when you need 0 returned and you don't want too much
	 * spew in the log file.
	 * 
	 * @param sLong
	 * @return valid integer conversion or 0
	 */
	public static long parseLong(String sLong, long defaultValue) {
		long answer = defaultValue;
		if (!nil(sLong) && !("null".equals(sLong))) {
			try {
				answer = Long.parseLong(sLong.trim());
			} catch (Exception e) {
				Log.error("Failed long conversion from: " + sLong, e);
			}
		}
		return answer;
	}

	/**
	 * The old JDK parseInt code simply returns 0 if the parse fails. This is useful when you need 0 returned and you don't want too much
	 * spew in the log file.
	 * 
	 * @param sLong
	 * @return valid integer conversion or 0
	 */
	@GlideScriptable
	public static long parseLong(String sLong) {
		return parseLong(sLong, 0l);
	}

	/**
	 * Safely parse a double returning the default value of 0 if unable to do so
	 * 
	 * @param sInt
	 * @return double value of 0.0 if string is null, empty, or double parsing fails
	 */
	public static double parseDouble(String sInt) {
		return parseDouble(sInt, 0.0);
	}

	/**
	 * Safely parse a double from a string returning defaultValue if unable to do so
	 * 
	 * @param sDouble
	 * @param defaultValue the default double to return if parsing fails
	 * @return double value of the parsed double or the default value if string is null, empty, or double parsing fails
	 */
	public static double parseDouble(String sDouble, double defaultValue) {
		double answer = defaultValue;
		if (!nil(sDouble) && !("null".equals(sDouble))) {
			try {
				answer = Double.parseDouble(sDouble.trim());
			} catch (Exception e) {
				Log.error("Expensive double conversion from: " + sDouble, e);
			}
		}
		return answer;
	}

	/**
	 * Produces a hex string for high performance
	 * 
	 * @param b the byte array to make hex
	 * @param l the len of bytes
	 * @return the hex bytes from the array
	 */
	public static String toHexString(byte[] b, int l) {
		return toHexString(b, 0, l);
	}

	public static String toHexString(byte[] b) {
		return toHexString(b, 0, b.length);
	}

	public static String toHexString(byte[] b, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
			sb.append(hexChar[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] fromHexString(String s) {
		int stringLength = s.length();
		if ((stringLength & 0x1) != 0) {
			throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
		}
		byte[] b = new byte[stringLength / 2];

		for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
			int high = charToNibble(s.charAt(i));
			int low = charToNibble(s.charAt(i + 1));
			b[j] = (byte) ((high << 4) | low);
		}
		return b;
	}

	public static StringList fromStringArray(String[] array) {
		return fromStringArray(array, array == null ? 0 : array.length);
	}

	/**
	 * Creates a String list from the given array but with at most the given size
	 * 
	 * @param array
	 * @param size the size of the list to return. If less than or equal to zero then an empty list will be returned. If greater than the
	 * array's size then the full array will be used.
	 * @return
	 */
	public static StringList fromStringArray(String[] array, int size) {
		if (array == null)
			return new StringList(); // return empty list for null array here
		int sz = Math.min(array.length, Math.max(size, 0));
		return new StringList(Arrays.asList(array).subList(0, sz));
	}

	public static int charToNibble(char c) {
		if ('0' <= c && c <= '9') {
			return c - '0';
		} else if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		} else if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		} else {
			throw new IllegalArgumentException("Invalid hex character: " + c);
		}
	}

	/**
	 * test to see if the string is a valid hex representation
	 * 
	 * @param test the string to test
	 * @return if the string can be converted from hex
	 */
	public static boolean isHex(String test) {
		return isHex0(test, false);
	}

	public static boolean isLowerCaseHex(String test) {
		return isHex0(test, true);
	}

	private static boolean isHex0(String test, boolean lowerCase) {
		for (int x = 0; x < test.length(); x++) {
			char c = test.charAt(x);
			if (('0' <= c && c <= '9') || ('a' <= c && c <= 'f'))
				continue;
			if (lowerCase)
				return false;
			if ('A' <= c && c <= 'F')
				continue;
			return false;
		}
		// If we made it this far, the given string is completely hex
		return true;
	}

	private static final Pattern fPatternBase64 = Pattern
			.compile("([a-zA-Z0-9+/]{64,76}=*(\\r\\n|\\n)*)*[a-zA-Z0-9+/]+=*(\\r\\n|\\n)*|[a-zA-Z0-9+/]+=*(\\r\\n|\\n)*");
	private static final Pattern fLegalBase64Chars = Pattern.compile("[a-z-A-Z0-9+/=\\r\\n]*");

	/**
	 * Is the String passed in a valid base64 string
	 * 
	 * @param test
	 * @return
	 */
	@GlideScriptable
	public static boolean isBase64(String test) {
		if (test == null)
			return true;
		if (test.length() == 0)
			return false;

		if (GlideProperties.getBoolean("com.glide.base64.isbase64.use_legacy_regex", false)) {
			if (fLegalBase64Chars.matcher(test).matches()) {
				return fPatternBase64.matcher(test).matches();
			}
			return false;
		}

		int pads = 0;
		int col = 0;
		boolean multiline = false;

		for (int i = 0; i < test.length(); i++) {
			char c = test.charAt(i);
			if (c == '\n' || c == '\r') {
				if (c == '\r') {
					// If it's a legal \r, skip the next char \n. Any other
					// appearance of \r is illegal.
					if (i < test.length() - 1 && test.charAt(i + 1) == '\n') {
						i++;
					} else {
						return false;
					}
				}
				multiline = true;
				if (col > 76)
					return false;
				col = 0;
			} else if (c == '=') {
				++pads;
				if (pads > 2)
					return false;
			} else {
				if (pads > 0)
					return false; // no chars after padding chars
				if (!CharUtils.isAscii(c))
					return false;
				if (!org.apache.commons.codec.binary.Base64.isBase64((byte) c))
					return false;

				col++;
				if (multiline && col > 76)
					return false;
			}

		}
		return true;
	}

	/**
	 * Get the stack trace as a string from the given throwable
	 * 
	 * @param aThrowable
	 * @return the stack trace of the throwable as a string
	 */
	public static String getStackTrace(Throwable aThrowable) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}

	@GlideScriptable
	public static String base64Encode(String s) {
		return base64Encode(s.getBytes());
	}

	/**
	 * Encode the given bytes to the appropriate base64 string
	 * 
	 * @param bytes
	 * @return the base64 string
	 */
	@GlideScriptable
	public static String base64Encode(byte[] bytes) {
		boolean useApacheCommons = GlideProperties.getBoolean("com.glide.base64.use_apache_commons", true);
		if (useApacheCommons) {
			org.apache.commons.codec.binary.Base64 apacheEncoder = new org.apache.commons.codec.binary.Base64();
			return new String(apacheEncoder.encode(bytes));
		} else {
			return Base64.encode(bytes);
		}
	}

	/**
	 * Decode a base64 encoded string without doing any validation on what came in
	 * 
	 * @param s base64 encoded string
	 * @return the actual string from s
	 */
	@GlideScriptable
	public static String base64Decode(String s) {
		if (nil(s))
			return EMPTY_STRING;
		byte[] bytes = base64DecodeAsBytes(s);

		if (bytes.length == 0)
			return EMPTY_STRING;
		return new String(bytes);
	}
	
	@GlideScriptable
	public static byte[] base64DecodeAsBytes (String s) {
		byte[] bytes = new byte[0];
		if (nil(s))
			return bytes;

		boolean useApacheCommons = GlideProperties.getBoolean("com.glide.base64.use_apache_commons", true);
		if (useApacheCommons) {
			org.apache.commons.codec.binary.Base64 apacheEncoder = new org.apache.commons.codec.binary.Base64();
			return apacheEncoder.decode(s.getBytes());
		} else {
			return Base64.decode(s);
		}
	}

	/**
	 * Upper first letter
	 * 
	 * @param target
	 * @return the upper-first string
	 */
	public static String toSentenceCase(String target) {
		target = target.toLowerCase();
		char[] cArray = target.toCharArray();
		if (cArray.length > 0)
			cArray[0] = Character.toUpperCase(cArray[0]);
		return new String(cArray);
	}

	/**
	 * Upper the first letter in each word of the string
	 * 
	 * @param target
	 * @return the upper-first string
	 */
	@GlideScriptable()
	public static String toTitleCase(String target) {
		String split[] = target.split(" ");
		StringBuilder b = new StringBuilder(target.length());
		for (int i = 0; i < split.length; i++) {
			if (i > 0)
				b.append(" ");
			b.append(toSentenceCase(split[i]));
		}
		return b.toString();
	}

	/**
	 * Capitalize the first letter in the target String
	 * 
	 * @param target The string to capitalize
	 * @return The modified String
	 */
	public static String toUpperFirst(String target) {
		return toSentenceCase(target);
	}

	private static final Pattern fPatternTick = Pattern.compile("'");

	/**
	 * make a string tick-safe for javascript eval
	 * 
	 * @param value
	 * @return
	 */
	public static String makeEvalSafe(String value) {
		if (value == null)
			return value;
		return fPatternTick.matcher(value).replaceAll("\\\\\'");
	}

	private static final Pattern fPatternDot = Pattern.compile("\\.");

	/**
	 * The given string, with any '.' replaced with '_'
	 * 
	 * @param s string to mutate
	 * @return s with dots replaced by underbars
	 */
	@GlideScriptable
	public static String dotToUnderBar(String s) {
		if (s == null)
			return s;
		return fPatternDot.matcher(s).replaceAll("_");
	}

	/***************************************************************
	 * hexFormat(i, j) returns a string containing the hex representation of the int i. j is the desired width of the result. the result
	 * is 0 padded out to the specified width.
	 *
	 ***************************************************************/

	public static String hexFormat(int i, int j) {
		return CoreStringUtil.hexFormat(i, j);
	}

	public static String padHex(String s, int i) {
		return CoreStringUtil.padHex(s, i);
	}

	public static void padHex(String s, int i, StringBuffer sb)
	{
		CoreStringUtil.padHex(s, i, sb);
	}

	public static void hexFormat(int toFormat, int chars, StringBuffer sb)
	{
		CoreStringUtil.hexFormat(toFormat, chars, sb);
	}

	public static String padInt(int val, int len) {
		return CoreStringUtil.padInt(val, len);
	}

	public static String pair(String name, String value) {
		return name + "=" + value;
	}

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static String arrayListToLines(ArrayList outputLines) {
		return arrayListToLines(outputLines, LINE_SEPARATOR);
	}

	@GlideScriptable
	public static String arrayListToLines(ArrayList outputLines, String sep) {
		if (outputLines.size() == 0)
			return EMPTY_STRING;

		StringBuilder outBuffer = new StringBuilder();
		for (Object outputLine : outputLines) {
			outBuffer.append(outputLine).append(sep);
		}

		return outBuffer.toString();
	}

	/**
	 * This method takes the comma separated key-value pair string and sets that into the properties object
	 *
	 * @param properties
	 * @param propertyStr
	 */
	public static void setProperties(Properties properties, String propertyStr) {
		if (nil(propertyStr))
			return;

		String[] props = propertyStr.split(",");
		for (String prop : props) {
			String[] property = prop.split("=");
			if (property.length < 2)
				continue;
			String name = property[0];
			String value = property[1];
			properties.put(name, value);
		}
	}

	/**
	 * Delimit a string with commas to create an array of strings
	 * 
	 * @param fields
	 * @return StringList of delimited values
	 */
	public static StringList toArray(String fields) {
		StringList answer = new StringList();
		if (fields == null)
			return answer;

		StringTokenizer st = new StringTokenizer(fields, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextElement().toString().trim();
			answer.add(s);
		}
		return answer;
	}

	public static StringBuffer unzip(InputStream is) throws IOException {
		GZIPInputStream gis = new GZIPInputStream(is);
		return getStringFromStream(gis);
	}

	public static StringBuffer getStringFromStream(InputStream is, int maxLength) {
		StringBuffer answer = new StringBuffer();
		getStringFromStream(answer, is, maxLength);
		return answer;
	}

	@GlideScriptable
	public static StringBuffer getStringFromStream(InputStream is) {
		return getStringFromStream(is, -1);
	}

	public static void getStringFromStream(StringBuffer sb, InputStream is) {
		getStringFromStream(sb, is, -1);
	}

	public static void getStringFromStream(StringBuffer sb, InputStream is, int maxLength) {
		try {
			InputStreamReader iz = new InputStreamReader(is, "UTF-8");
			BufferedReader r = new BufferedReader(iz);
			char[] chars = new char[maxLength > 0 ? maxLength : 1024];
			int len;
			int charsRead = 0;
			while ((len = r.read(chars, 0, chars.length)) >= 0) {
				sb.append(chars, 0, len);
				charsRead += len;
				if (maxLength > 0 && charsRead >= maxLength)
					return;
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public static String unzip(byte[] bs) {
		StringBuilder answer = new StringBuilder();
		try (ByteArrayInputStream bis = new ByteArrayInputStream(bs);
				GZIPInputStream gis = new GZIPInputStream(bis)) {
			InputStreamReader iz = new InputStreamReader(gis, "UTF-8");
			BufferedReader r = new BufferedReader(iz);
			char[] chars = new char[1024];
			int len;
			while ((len = r.read(chars, 0, chars.length)) >= 0) {
				answer.append(chars, 0, len);
			}
		} catch (Exception e) {
			Log.error(e);
		}
		return answer.toString();
	}

	public static byte[] zip(String s) {
		return CompressionUtil.compress(s);
	}

	public static String escapeLDAPDN(String dn) {
		final char BACKSLASH = 0x5c;
		final char STAR = 0x2a;
		final char SLASH = 0x2f;
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == STAR) {
				answer.append("\\" + "2a");
			} else if (c == BACKSLASH) {
				if (i + 1 < dn.length() && dn.charAt(i + 1) == '+') {
					answer.append(c);
				} else {
					answer.append("\\" + "\\");
				}
			} else if (c == SLASH) {
				answer.append("\\" + "2f");
			} else {
				answer.append(c);
			}

		}

		return answer.toString();
	}

	/**
	 * Escape the string<BR>
	 * the characters that are escaped are: " & < > and the soft hyphen
	 * 
	 * @param source
	 * @return the escaped string
	 */
	@GlideScriptable
	public static String escapeHTML(String source) {
		if (nil(source))
			return source;
		boolean changes = false;
		StringBuffer rc = new StringBuffer((int) (source.length() * 1.25));
		for (int x = 0; x < source.length(); x++) {
			char c = source.charAt(x);
			if (escapeChar(rc, c))
				changes = true;
		}
		if (!changes)
			return source;
		return rc.toString();
	}

	static boolean escapeChar(StringBuffer rc, char c) {
		switch (c) {
		case '&':
			rc.append("&amp;");
			return true;
		case '<':
			rc.append("&lt;");
			return true;
		case '>':
			rc.append("&gt;");
			return true;
		case '"':
			rc.append("&quot;");
			return true;
		case '\u00AD':
			rc.append("&shy;");
			return true;
		default:
			rc.append(c);
			return false;
		}
	}

	/**
	 * we escape/quote out all the backslashes and double quotes
	 * 
	 * @param encodedQuery
	 * @return
	 */
	public static String makeQuerySafe(String encodedQuery) {
		encodedQuery = encodedQuery.replaceAll("\\\\", "\\\\\\\\");
		encodedQuery = encodedQuery.replaceAll("\"", "\\\\\"");
		return encodedQuery;
	}

	/**
	 * Generate a random string for the given length
	 * 
	 * @param length Length of the generated string.
	 * @return String Generated String
	 */
	@GlideScriptable
	public static String getRandomString(int length) {
		char[] pw = new char[length];
		for (int i = 0; i < length; i++) {
			int c = 'A';
			int r1 = RANDOM.nextInt(3);
			switch (r1) {
			case 0:
				c = '0' + RANDOM.nextInt(10);
				break;
			case 1:
				c = 'a' + RANDOM.nextInt(26);
				break;
			case 2:
				c = 'A' + RANDOM.nextInt(26);
				break;
			}
			pw[i] = (char) c;
		}
		return new String(pw);
	}

	/**
	 * Return all the numeric characters in a string
	 * 
	 * @param str
	 * @return
	 */
	@GlideScriptable
	public static String getNumeric(String str) {
		if (nil(str))
			return EMPTY_STRING;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (Character.isDigit(str.charAt(i))) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	public static String getAlphaNumeric(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (Character.isDigit(str.charAt(i)) || Character.isLetter(str.charAt(i))) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	@GlideScriptable
	public static HashMap<String, String> decodeAttributes(String attributes) {
		HashMap<String, String> rc = new HashMap<String, String>();
		GlideVector gv = new GlideVector(attributes, false);
		for (int x = 0; x < gv.size(); x++) {
			String s = gv.get(x);
			String[] tokens = s.split("[=]", 2);
			if (tokens.length > 1)
				rc.put(tokens[0], tokens[1]);
			else
				rc.put(tokens[0], null);
		}
		return rc;
	}

	@GlideScriptable
	public static String serializeAttributes(Map<String, String> attributes) {
		StringBuilder rc = new StringBuilder();
		for (String attribute : attributes.keySet()) {
			String value = attributes.get(attribute);
			if (rc.length() > 0)
				rc.append(",");
			rc.append(attribute);
			if (!nil(value))
				rc.append("=").append(value);
		}
		return rc.toString();
	}

	/**
	 * default HTML value is internationalized
	 * 
	 * @param value
	 * @return
	 */
	@GlideScriptable
	public static String getHTMLValue(String value) {
		if (nil(value))
			return value;
		CodeEscaper e = new CodeEscaper(fEscapeResolver);
		return e.getHTMLValue(value);
	}

	/**
	 * not internationalized
	 * 
	 * @param value
	 * @param locMsg
	 * @return
	 */
	public static String getHTMLValue(String value, String locMsg) {
		if (nil(value))
			return value;
		CodeEscaper e = new CodeEscaper(fEscapeResolver);
		return e.getHTMLValue(value, locMsg);
	}

	/**
	 * Parse a string like "1,234.56" to a double, ignoring commas. Returns 0 if the string cannot be parsed.
	 */
	public static double toDouble(String optionPrice) {
		double rc = 0;
		String s = optionPrice.replaceAll(",", EMPTY_STRING);
		try {
			rc = Double.parseDouble(s);
		} catch (Exception e) {
			Log.warn("Unparseable double : " + optionPrice + " returning 0");
		}
		return rc;
	}

	/**
	 * Fix special quotes
	 * 
	 * @param value
	 * @return
	 */
	public static String fixSpecialQuotes(String value) {
		if (nil(value))
			return value;
		StringBuilder rc = new StringBuilder((int) (value.length() * 1.25));
		for (int x = 0; x < value.length(); x++) {
			char c = value.charAt(x);
			switch (c) {
			case '\u2018':
			case '\u2019':
				rc.append("\'");
				break;
			case '\u201C':
			case '\u201D':
				rc.append("\"");
				break;
			default:
				rc.append(c);
			}
		}
		return rc.toString();
	}

	/**
	 * Replace characters with codes so as to avoid new line characters that will disturb URL parsing logic.
	 *
	 */
	public static String urlSubstitute(String url) {
		if (nil(url))
			return url;
		StringBuilder rc = new StringBuilder((int) (url.length() * 1.25));
		for (int x = 0; x < url.length(); x++) {
			char c = url.charAt(x);
			switch (c) {
			case '\n':
				rc.append("%0a");
				break;
			case '\r':
				rc.append("%0d");
				break;
			case ' ':
				rc.append("%20");
				break;
			default:
				rc.append(c);
			}
		}
		return rc.toString();
	}

	/**
	 * URL encode string using UTF-8 encoding scheme
	 * 
	 * @param url
	 * @return
	 */
	@GlideScriptable
	public static String urlEncode(String url) {
		String encoded = "";
		try {
			encoded = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.error(e);
		}
		return (encoded);
	}

	public static String urlDecode(String url) {
		String decoded = "";
		try {
			decoded = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.error(e);
		}
		return (decoded);
	}

	/*****************************************************************
	 * Joins the elements of a String Set into a single, comma-separated String. If the original Set is null, then null is returned.
	 * Null elements in the Set are skipped. If the entire set is composed of null elements, then an empty String is returned.
	 *
	 * @param set Set to join together.
	 *
	 * @return Comma-separated list of elements in the Set.
	 ******************************************************************/
	@GlideScriptable
	public static String join(Set set) {
		if (set == null)
			return null;
		StringBuilder answer = new StringBuilder();
		for (Object o : set) {
			if (o == null)
				continue;
			if (answer.length() > 0)
				answer.append(",");
			answer.append(o.toString());
		}
		return answer.toString();
	}

	/**
	 * Uses guava to join <code>map</code> with comma ',' and ':'.
	 * 
	 */
	public static String join(Map map) {
		return join(map, GLIDE_ARRAY_SEPARATOR, GLIDE_KEY_VALUE_SEPARATOR);
	}

	/**
	 * Uses guava to join <code>map</code> with <code>separator</code> and <code>keyValueSeparator</code>.
	 * 
	 */
	public static String join(Map map, final String separator, final String keyValueSeparator) {
		return join(map, separator, keyValueSeparator, true);
	}

	/**
	 * Uses guava to join <code>map</code> with <code>separator</code> and <code>keyValueSeparator</code>, optionally trimming the result.
	 * 
	 */
	public static String join(Map map, final String separator, final String keyValueSeparator, boolean trim) {
		final String joinedMap = Joiner.on(separator).withKeyValueSeparator(keyValueSeparator).join(map);
		return trim ? joinedMap.trim() : joinedMap;
	}

	/**
	 * Uses guava to split <code>s</code> into a Map using <code>separator</code> and <code>keyValueSeparator</code>.
	 * 
	 */
	public static Map split(String s, final String separator, final String keyValueSeparator) {
		return Splitter.on(separator).withKeyValueSeparator(keyValueSeparator).split(s);
	}

	public static void setEscapeResolver(IFastResolver escapeResolver) {
		fEscapeResolver = escapeResolver;
	}

	private static final Pattern fPatternLT = Pattern.compile("&lt;");
	private static final Pattern fPatternGT = Pattern.compile("&gt;");
	private static final Pattern fPatternSP = Pattern.compile("&nbsp;");
	private static final Pattern fPatternAMP = Pattern.compile("&amp;");
	private static final Pattern fPatternQUOT = Pattern.compile("&quot;");

	/**
	 * Unescape basic HTML entities: '&amp;', '&lt;', '&gt;', '&nbsp;' and '&quot;'. Returns an empty string for nil input.
	 * 
	 * @param label
	 * @return
	 */
	@GlideScriptable
	public static String unEscapeHTML(String label) {
		if (nil(label))
			return EMPTY_STRING;

		String answer = fPatternLT.matcher(label).replaceAll("<");
		answer = fPatternGT.matcher(answer).replaceAll(">");
		answer = fPatternSP.matcher(answer).replaceAll(" ");
		answer = fPatternQUOT.matcher(answer).replaceAll("\"");
		// put ampersand last in case of double entity encoding
		answer = fPatternAMP.matcher(answer).replaceAll("&");

		return answer;
	}

	/**
	 * Take a string that enters with linebreaks escaped as \n, and covert all those to real linebreaks.
	 * 
	 * @param original
	 * @return
	 */
	public static String unEscapeNewLines(String original) {
		StringBuilder result = new StringBuilder(original.length());

		boolean inPossibleEscSeq = false;
		for (int i = 0; i < original.length(); i++) {
			char c = original.charAt(i);
			boolean isLastChar = (i == original.length() - 1);
			if (!inPossibleEscSeq) {
				if (c == '\\' && !isLastChar) {
					inPossibleEscSeq = true;
				} else
					result.append(c);
			} else { // inPossibleEscSeq
				if (c == 'n') {
					result.append('\n');
				} else
					result.append('\\').append(c);
				inPossibleEscSeq = false;
			}
		}
		return result.toString();

	}

	/**
	 * Avoid splitting in the middle of a multi-byte character.
	 * 
	 * @param value The full string value
	 * @param max The most storage space to use
	 * @return A String whose UTF-8 encoding would use no more then max bytes.
	 */
	public static String truncateToUTF8Length(String value, int max) {
		if (value == null)
			return null;
		String rc = value;
		try {
			byte[] utf = value.getBytes("UTF-8");
			if (utf.length > max) {
				int edge = max;
				int index = max;
				byte b = utf[index];
				while (b <= -64 && index != 0) {
					index--;
					b = utf[index];
				}
				edge = index;
				rc = new String(utf, 0, edge, "UTF-8");
			}
		} catch (Exception e) {
			Log.error(e);
			rc = value.substring(0, max);
		}
		return rc;
	}

	private static final Pattern fPatternLess = Pattern.compile("<");
	private static final Pattern fPatternGreater = Pattern.compile(">");

	private static final Pattern fPatternCR = Pattern.compile("\r");
	private static final Pattern fPatternQuote = Pattern.compile("\"");
	private static final Pattern fPatternBackSlash = Pattern.compile("\\\\");
	private static final Pattern fPatternNL = Pattern.compile("\n");

	/**
	 * Escapes a string for placement in the HomePage HTML DIV: doubles backslashes, URL-encodes single quotes and angle brackets, removes
	 * carriage returns, replaces newlines with \n (not a newline but literally backslash-n)
	 * 
	 * @param source The input string
	 * @return An escaped string ready for Home Page insertion
	 */
	@GlideScriptable
	public static String escapeForHomePage(String source) {
		if (nil(source))
			return source;

		source = fPatternBackSlash.matcher(source).replaceAll("\\\\\\\\");
		source = fPatternTick.matcher(source).replaceAll("%27");
		source = fPatternLess.matcher(source).replaceAll("%3c");
		source = fPatternGreater.matcher(source).replaceAll("%3e");
		source = fPatternCR.matcher(source).replaceAll("");
		source = fPatternNL.matcher(source).replaceAll("\\\\n");
		return source;
	}

	/**
	 * Escapes single quotes, removes carriage returns, replaces newlines with \n (not a newline but literally backslash-n)
	 * 
	 * @param source The input string
	 * @return The escaped title
	 */
	public static String escapeTitle(String source) {
		if (nil(source))
			return source;

		source = escapeTicks(source);
		source = fPatternCR.matcher(source).replaceAll("");
		source = fPatternNL.matcher(source).replaceAll("\\\\n");
		return source;
	}

	/**
	 * Escape all backslashes with double backslashes
	 * 
	 * @param source The input string
	 * @return The escaped string
	 */
	public static String escapeBackSlash(String source) {
		if (nil(source))
			return source;
		return fPatternBackSlash.matcher(source).replaceAll("\\\\\\\\");
	}

	/**
	 * Remove all single tick characters and escape all double quote characters with a backslash
	 * 
	 * @param source The input string
	 * @return The escaped string
	 */
	@GlideScriptable
	public static String escapeAllQuotes(String source) {
		if (nil(source))
			return source;

		source = fPatternTick.matcher(source).replaceAll("");
		return escapeDoubleQuotes(source);
	}

	/**
	 * Escape all double quote characters with backslashes
	 * 
	 * @param source The input string
	 * @return The escaped string
	 */
	public static String escapeDoubleQuotes(String source) {
		if (nil(source))
			return source;
		return fPatternQuote.matcher(source).replaceAll("\\\\\"");
	}

	/**
	 * Escape all double quote characters with a double for storage in the db
	 * 
	 * @param source The input string
	 * @return The escaped string
	 */
	public static String doubleQuotes(String source) {
		if (nil(source))
			return source;
		return fPatternQuote.matcher(source).replaceAll("\"\"");
	}

	/**
	 * Escape tick characters in javascript
	 * 
	 * @param source
	 * @return
	 */
	@GlideScriptable
	public static String escapeTicks(String source) {
		if (nil(source))
			return source;
		return fPatternTick.matcher(source).replaceAll("\\\\\'");
	}

	private static final Pattern fNonNumbers = Pattern.compile("[^0123456789]");
	private static final Pattern fNonAlphaNumeric = Pattern.compile("[^a-zA-Z0-9_]");

	/**
	 * Strip the string of all non numbers.
	 * 
	 * @param source
	 * @return
	 */
	public static String stripNonNumbers(String source) {
		if (nil(source))
			return source;

		return fNonNumbers.matcher(source).replaceAll("");
	}

	/**
	 * replace any characters other than letters, digits and underscores in the string with the given string
	 * 
	 * @param source
	 * @param rep
	 * @return
	 */
	public static String replaceAllNonAlphaNumeric(String source, String rep) {
		if (nil(source))
			return source;

		return fNonAlphaNumeric.matcher(source).replaceAll(rep);
	}

	/**
	 * Undo the wrapping done by urlWrap, restoring the ampersands.
	 * 
	 * @param value the wrapped URL
	 * @return the unwrapped value of the url
	 */
	public static String urlUnwrap(String value) {
		if (nil(value))
			return value;

		value = value.replaceAll("@99@", "&");
		value = value.replaceAll("@88@", "@99@");
		value = value.replaceAll("@77@", "@88@");

		return value;
	}

	/**
	 * Replaces all the ampersands in a url with an escape sequence. Existing escape sequences are shifted first (88->77, 99->88) so that
	 * urlUnwrap can restore them.
	 * 
	 * @param value
	 * @return
	 */
	@GlideScriptable
	public static String urlWrap(String value) {
		if (nil(value))
			return value;

		value = value.replaceAll("@88@", "@77@");
		value = value.replaceAll("@99@", "@88@");
		value = value.replaceAll("&", "@99@");

		return value;
	}

	/**
	 * Change all new lines into break tags. Does not escape any content.
	 * 
	 * @param value
	 * @return
	 */
	@GlideScriptable
	public static String newLinesToBreaks(String value) {
		if (value == null)
			return null;
		if (value.contains("\n") == false)
			return value;
		return fPatternNL.matcher(value).replaceAll(BR);
	}

	/**
	 * Test if one string contains another string
	 *
	 * @param pValue
	 * @param pTest
	 * @return
	 */
	public static boolean contains(String pValue, String pTest) {
		return ((pValue == null) || (pTest == null)) ? false : pValue.indexOf(pTest) >= 0;
	}

	/**
	 * See if any of a list of strings are contained in the input string
	 *
	 * @param fullString the string to check if anything contained in it
	 * @param stringList list of test values
	 * @return Returns true if any of the values in stringList are contained in fullString
	 */
	public static boolean containsOneOf(String fullString, StringList stringList) {
		if (fullString == null || stringList == null)
			return false;

		for (String str : stringList) {
			if (fullString.indexOf(str) >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Perform a regex based find and replace operation on <B>pValue</B>. Note that this creates a new Pattern every time it is called;
	 * should call {@link #regexTransform(String, java.util.regex.Pattern, String)} instead if performances is an issue.
	 *
	 * @param pValue
	 * @param pFindRegex
	 * @param pReplacement
	 * @return
	 */
	public static String regexTransform(String pValue, String pFindRegex, String pReplacement) {
		String result = pValue;
		if ((pValue != null) && (!nil(pFindRegex)) && (pReplacement != null)) {
			result = regexTransform(pValue, Pattern.compile(pFindRegex), pReplacement);
		}
		return result;
	}

	/**
	 * Perform a regex based find and replace operation on <B>pValue</B>.
	 *
	 * @param pValue
	 * @param pFindRegex
	 * @param pReplacement
	 * @return
	 */
	public static String regexTransform(String pValue, Pattern pFindRegex, String pReplacement) {
		String result = pValue;
		if ((pValue != null) && (pFindRegex != null) && (pReplacement != null)) {
			result = pFindRegex.matcher(pValue).replaceAll(pReplacement);
		}
		return result;
	}

	/**
	 * Perform a regex based find and replace operation on <B>pValue</B>.
	 *
	 * @param pValue
	 * @param pTransformSpec
	 * @return
	 */
	public static String regexTransform(String pValue, RegexTransformSpec pTransformSpec) {
		String result = pValue;
		if ((pValue != null) && (pTransformSpec != null)) {
			result = regexTransform(pValue, pTransformSpec.getReplaceThis(), pTransformSpec.getReplaceWith());
		}
		return result;
	}

	/**
	 * Perform a regex based find and replace operation on <B>pValue</B>.
	 *
	 * @param pValue
	 * @param pTransformSpecs
	 * @return
	 */
	public static String regexTransform(String pValue, RegexTransformSpec[] pTransformSpecs) {
		String result = pValue;
		if ((pValue != null) && (pTransformSpecs != null)) {
			for (RegexTransformSpec pTransformSpec : pTransformSpecs) {
				result = regexTransform(result, pTransformSpec);
			}
		}
		return result;
	}

	/**
	 * Whitespace normalization: scrunch spaces in pValue (note, this includes translation of cr's,newlines, tabs, etc.), and strips
	 * leading and trailing spaces.
	 *
	 * Note that this uses regex under the hood and is moderately expensive.
	 *
	 * @param pValue
	 * @return
	 */
	@GlideScriptable
	public static String normalizeWhitespace(String pValue) {
		String result = pValue;
		if (pValue != null) {
			result = regexTransform(result, WHITESPACE_TO_SPACES);
			result = result.trim();
			while (contains(result, SPACE + SPACE)) {
				result = regexTransform(result, STRIP_DUPE_SPACES);
			}
		}
		return result;
	}

	/**
	 * Handle case of either being null, or both equal. null, null = true successful, success = true
	 *
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean areEqual(String a, String b) {
		return ObjectUtil.areEqual(a, b);
	}

	/**
	 * Handle case of either being null, or both equal ignoring case. null, null = true successful, SUCCESS = true
	 *
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean areEqualIgnoreCase(String a, String b) {
		if (a == null)
			return b == null;
		return a.equalsIgnoreCase(b);
	}

	/**
	 * Negation of areEqual
	 *
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean areNotEqual(String a, String b) {
		return !areEqual(a, b);
	}

	/**
	 * Compress the input string into a base64 encoded byte array
	 * 
	 * @param s String to compress to base64 encoded byte array
	 * @return Base64 encode byte array wrapped in a Java String that is the compressed form of the input string s
	 */
	public static String compress(String s) {
		byte[] cs = null;
		try {
			cs = CompressionUtil.compress(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If the JVM does not support UTF-8, where/how can we even settle on
			// a reasonable default at this point?
		}

		return base64Encode(cs);
	}

	/**
	 * Decompress a compressed base64 encoded byte array back to its original string
	 * 
	 * @param s The compressed base64 encoded byte array
	 * @return The original string
	 */
	public static String decompress(String s) {
		if (nil(s))
			return s;
		byte[] t = base64DecodeAsBytes(s);
		return CompressionUtil.expandToString(t);
	}

	/**
	 * Serialize the given date to a string replacing spaces and colons with underscores
	 * 
	 * @param d Date to be serialized to a string
	 * @return The string that represents the date instance
	 */
	public static String serializeDate(Date d) {
		if (d == null)
			return null;

		String s = d.toString().replace(' ', '_');
		return s.replace(':', '_');
	}

	/**
	 * Returns the string form of the given properties object.
	 *
	 * @param p Properties object to be serialized to a string
	 *
	 * @return string form of the given properties object.
	 */
	public static String serializeProperties(Properties p) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			p.store(out, null);
		} catch (Exception e) {
			Log.error(e);
		}

		return out.toString();
	}

	/**
	 * Removes trailing white spaces only from the string (String.trim() removes both leading and trailing white spaces)
	 *
	 * @param s String to have trailing whitespace stripped off
	 * @return Returns the string with the same value as passed in minus any trailing white space
	 *
	 */
	public static String removeTrailingWhiteSpace(String s) {
		int i = s.length() - 1;
		for (; i >= 0; i--) {
			if (s.charAt(i) != SPACE.charAt(0))
				break;
		}

		if (i < 0)
			return EMPTY_STRING;

		i++;

		return s.substring(0, i);
	}

	/**
	 * Strips all whitespace characters from the string
	 * 
	 * @param s string to have whitespace removed.
	 * @return the string with all whitespace removed.
	 */
	public static String stripWhiteSpaces(String s) {
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				sb.append(s.charAt(i));
		}

		return sb.toString();
	}

	public static String[] toStringArray(Object[] objs) {
		if (objs == null)
			return null;
		String[] result = new String[objs.length];
		for (int i = 0; i < result.length; i++) {
			if (objs[i] == null)
				result[i] = null;
			else
				result[i] = objs[i].toString();
		}
		return result;
	}

	/**
	 * Approximates the memory size of the string
	 * 
	 * @param s String whose size will be approximated
	 * @return Approximate size of the string
	 */
	public static int sizeOf(String s) {
		if (s == null)
			return 0;
		return 40 + (1 + (s.length() / 4)) * 8; // approx
	}

	/**
	 * This returns the largest length of a string that would result in the given memory size being used for that String.
	 * 
	 * @param maxSize memory size
	 */
	public static int maxLengthOfSize(int maxSize) {
		if (maxSize < 48)
			return 0;
		else
			return maxSize / 2 - 24 + 1;
	}

	/**
	 * Find and replace variable names in a string with values from a given properties set Variables are of format ${VARNAME}; properties
	 * set keys are just VARNAME and value is something that ${VARNAME} should be replaced with
	 * 
	 * @param s String containing ${VARNAME} text format for variable to be replaced
	 * @param properties Set of key-value pairs, key=VARNAME
	 * @return If a ${VARNAME} is found in the set, the replacement value for that key. If properties set is empty, null, or contains no
	 * matching value, empty string is returned for that variable
	 * @throws IllegalArgumentException if a replacement value contains the variable it replaces
	 */
	@GlideScriptable
	public static String substituteVariables(String s, Properties properties) {
		return substituteVariables(s, properties, true, true);
	}

	public static String substituteVariables(String s, Properties properties, boolean forceReplace) {
		return substituteVariables(s, properties, forceReplace, false);
	}

	public static String substituteVariables(String s, Properties properties, boolean forceReplace, boolean checkDenyList) {
		boolean unexpandedVars = true;
		int index = 0;
		do {
			int i = s.indexOf(GLIDE_VARIABLE_START_STRING, index);
			if (i > -1 && i < s.length() - 1 && s.substring(i, i + 2).equals(GLIDE_VARIABLE_START_STRING)) {
				int start = i;
				// Search for the closing brace after the 2-char "${" start.
				int substrEndBraceIndex = s.substring(i + 2).indexOf(GLIDE_VARIABLE_END_STRING);
				if (substrEndBraceIndex == -1) {
					// no end term found, we are done procesing this string
					unexpandedVars = false;
				} else {
					int end = i + 2 + substrEndBraceIndex;
					String stringToReplace = s.substring(start + 2, end);
					String replacedString = "";
					if (stringToReplace.length() > 0)
						replacedString = resolveVar(stringToReplace, properties, checkDenyList);

					if (replacedString.contains(GLIDE_VARIABLE_START_STRING + stringToReplace + GLIDE_VARIABLE_END_STRING))
						throw new IllegalArgumentException(
								"Loop: Properties contain a value, which is same as the original variable in input string");

					// if no value is sent for the var and forceReplace is
					// false, continue past this occurrence of ${}
					if (replacedString.length() == 0 && !forceReplace)
						index = i + 1;
					else
						s = s.substring(0, start) + replacedString + s.substring(end + 1);
				}
			} else
				unexpandedVars = false;

		} while (unexpandedVars);
		return s;
	}

	private static String resolveVar(String var, Properties properties, boolean checkDenyList) {
		if (nil(var) || properties == null || properties.isEmpty())
			return EMPTY_STRING;

		if (checkDenyList && isDenyListed(var))
			return EMPTY_STRING;

		String v = properties.getProperty(var);
		return (v == null) ? EMPTY_STRING : v;
	}

	// If check is not disabled, and the property is denied, return true
	private static boolean isDenyListed(String propertyName) {
		return !GlideProperties.getBoolean("glide.stringutil.disable_denylist_check", false)
				&& GlideProperties.isBlackList(propertyName);
	}


	static char cleanChar(char c, boolean canRecurse) {
		if (!Character.isLetterOrDigit(c))
			return '_'; // non-alphanumeric
		int n = c;
		if (n < 128) // plain ASCII
			return c;
		if (!canRecurse)
			return '_';
		String charAsString = "" + c;
		String decomposed = Normalizer.normalize(charAsString, Normalizer.Form.NFKD);
		for (int i = 0; i < decomposed.length(); i++) {
			c = decomposed.charAt(i);
			c = cleanChar(c, false);
			if (c != '_')
				return c;
		}
		return '_';
	}

	public static String cleanName(String name) {
		name = name.trim();
		name = name.toLowerCase();
		StringBuilder sb = new StringBuilder(name.length());
		char last = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = cleanChar(name.charAt(i), true);
			if ((c == '_') && ((last == '_') || (sb.length() == 0)))
				continue;
			if (!((c == '_') && (last == '_')))
				sb.append(c);
			last = c;
		}
		if (last == '_')
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public static String simpleCleanName(String name) {
		name = name.trim();
		name = name.toLowerCase();
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(name.charAt(i));
			} else {
				sb.append("_");
			}
		}
		return sb.toString();
	}

	public static String nibbleTerm(String s) {
		int i = s.lastIndexOf(".");
		if (i == -1)
			return null;
		return s.substring(0, i);
	}

	@GlideScriptable
	public static boolean isEligibleSysID(String id) {
		return isEligibleSysID0(id, false);
	}

	public static boolean isCaseEligibleSysID(String id) {
		return isEligibleSysID0(id, true);
	}

	private static boolean isEligibleSysID0(String id, boolean lowerCase) {
		if (id == null)
			return false;
		if (id.length() != 32)
			return false;

		if (lowerCase)
			return isLowerCaseHex(id);
		else
			return isHex(id);
	}

	public static String preserveLeadingSpaces(String s) {
		int spaces = 0;
		StringBuilder sb = new StringBuilder();
		while (s.startsWith(" ")) {
			s = s.substring(1);
			spaces++;
		}
		for (int j = 0; j < spaces; j++)
			sb.append("\u00A0");
		return sb.toString() + s;
	}

	public static String getTimeSensitiveToken(String id, long timeMillis) {
		// round down to the minute
		long seed = 1000 * 60 * (timeMillis / (1000 * 60));
		Random rand = new Random(seed + id.hashCode());
		// chuck a few random numbers in here so the seeds that are pretty close
		// hopefully won't give you the same token
		for (int i = 0; i < 19; i++)
			rand.nextLong();
		return Long.toHexString(rand.nextLong());
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	@GlideScriptable
	public static String escapeQueryTermSeparator(String s) {
		if (nil(s))
			return s;
		if (EdgeEncryptionUtil.isEncryptedString(s)) {
			EdgeEncryptedObject o = new EdgeEncryptedObject(s);
			o.getMetadata().addContentTypeMetaData(ContentEscapeType.QUERY);
			return o.toString();
		} else {
			// find any string with the form \w^\w (note that \s == whitespace; thus it can match prefix, postfix, or any character in the set
			// [a-zA-z0-9]) in which the ^ is NOT escaped or double ^^
			// then double the carets
			//
			// the regex consists of two \w|\s? matches (two capturing groups) and a \^ match
			// groups 1 and 2 are kept around the doubled caret in the substitution

			return s.replaceAll("(\\w|\\s)?\\^(\\w|\\s)?", "$1\\^\\^$2");
		}
	}

	/*
	 * Matches the characters that must be escaped: '"' (Quotation Mark), '\' (Reverse Solidus) and the control characters U+0000 to
	 * U+001F
	 */
	private static final Pattern fNonPrintable = Pattern.compile("[\"\\\\\\x00-\\x1f]");

	// escape sequences for the characters matched above
	private static final Map<String, String> fEscapable = Maps.newHashMap();

	static {
		fEscapable.put("\b", "\\b"); // backspace
		fEscapable.put("\t", "\\t"); // horizontal tab
		fEscapable.put("\n", "\\n"); // newline
		fEscapable.put("\f", "\\f"); // form feed
		fEscapable.put("\r", "\\r"); // carriage return
		fEscapable.put("\"", "\\\""); // double quote
		fEscapable.put("\\", "\\\\\\"); // \
	}

	@GlideScriptable
	public static String escapeNonPrintable(String s) {
		Matcher charMatcher = fNonPrintable.matcher(s);
		StringBuffer buf;
		if (!charMatcher.find()) // since find is expensive, avoid any 2+ invocations
			return s;
		buf = new StringBuffer();
		do {
			String group = charMatcher.group();
			String replace = fEscapable.get(group);
			if (replace != null) {
				charMatcher.appendReplacement(buf, "\\" + replace);
			} else {
				int decimal = group.charAt(0);
				charMatcher.appendReplacement(buf, "\\\\u00" + hexChar[(decimal & 0xF0) >> 4] + hexChar[decimal & 0x0F]);
			}
		} while (charMatcher.find());
		charMatcher.appendTail(buf);

		return buf.toString();
	}

	public static String getFirstWords(String fromString, int numberOfWords) {
		if (fromString == null)
			return EMPTY_STRING;
		StringList answer = new StringList();
		Matcher matcher = WORD_PATTERN.matcher(fromString);
		while (matcher.find() && answer.size() < numberOfWords) {
			answer.add(matcher.group());
		}
		return join(answer, SPACE);
	}

	private static final String IDENT_SEPARATORS = "_-";

	/**
	 * Strategy for converting programmatic name to something more human-friendly, using '_' and '-' as separators. Cases: - Notes ->
	 * Notes - incident_number -> Incident number - u_my_field -> U my field
	 *
	 * @param identifier the programmatic name
	 */
	public static String toWords(String identifier) {
		return toWords(identifier, false, IDENT_SEPARATORS);
	}

	/**
	 * Strategy for converting programmatic name to something more human-friendly, using '_' and '-' as separators. Cases: - Notes ->
	 * Notes - u_my_field -> U my field - u_my_field {true} -> U My Field
	 *
	 * @param identifier the programmatic name
	 * @param upperCaseAll default: false
	 */
	public static String toWords(String identifier, boolean upperCaseAll) {
		return toWords(identifier, upperCaseAll, IDENT_SEPARATORS);
	}

	/**
	 * Converts a programmatic name to words: each separator becomes a space, a space is inserted before an uppercase letter that follows
	 * a non-uppercase one, and all letters are lower-cased except the first letter of the first word (or of every word if uppercaseAll).
	 *
	 * @param uppercaseAll - if true, the first letter of every word is upper-cased, otherwise only the first letter of the first word
	 *
	 * @param separators - the characters that separate words; must not be nil
	 *
	 */
	public static String toWords(String identifier, boolean uppercaseAll, String separators) {
		if (nil(separators))
			throw new IllegalArgumentException("Expected separators");
		if (nil(identifier))
			return EMPTY_STRING;
		String words = "";
		boolean firstChar = true;
		boolean firstWord = true;
		boolean wasUpperCase = false;
		for (char c : identifier.toCharArray()) {
			if (separators.indexOf(c) != -1) {
				firstChar = true;
				firstWord = false;
				words += ' ';
			} else {
				boolean isUpperCase = Character.isUpperCase(c);
				// If transition from lower to uppercase
				if (isUpperCase && !wasUpperCase || separators.indexOf(c) != -1) {
					words += (firstChar) ? "" : ' ';
					words += (firstChar && (uppercaseAll || firstWord)) ? Character.toUpperCase(c) : Character.toLowerCase(c);
				} else {
					words += (firstChar && (uppercaseAll || firstWord)) ? Character.toUpperCase(c) : Character.toLowerCase(c);
				}
				if (!Character.isWhitespace(c)) {
					firstChar = false;
				}
				wasUpperCase = isUpperCase;
			}
		}
		return words;
	}

	@GlideScriptable
	public static String abbreviate(String stringtoShorten, int maxCharacters) {
		return StringUtils.abbreviate(stringtoShorten, maxCharacters);
	}

	/**
	 * Encodes the integer in base 36
	 * @param number
	 * @return
	 */
	public static String compactIntToAscii(int number) {
		return Integer.toString(number, 36);
	}

	/**
	 * return true if function returns true for at least one of the given choices in choices.
	 * 
	 * @param function T -> bool
	 */
	@SuppressWarnings("BoxedBooleanExpressionValue")
	@SafeVarargs
	public static <T> boolean oneOf(Function<T, Boolean> function, T... choices) {
		for (T choice : choices) {
			Boolean result = function.apply(choice);
			if (result != null && result) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Trim any leading white space from the string
	 * @param s
	 * @return S with leading white space removed
	 */
	public static String trimLeading(String s) {
		if (s != null)
			return s.replaceAll("^\\s+", "");
		return null;
	}

	public static int indexOf(String pValue, String pTest) {
		return ((pValue == null) || (pTest == null)) ? -1 : pValue.indexOf(pTest);
	}

	public static <T> String joinCollection(Collection<T> collection) {
		return joinCollection(collection, ",");
	}

	public static <T> String joinCollection(Collection<T> collection, String separator) {
		if (collection == null || collection.isEmpty())
			return EMPTY_STRING;
		StringBuilder answer = new StringBuilder();
		Iterator<T> it = collection.iterator();
		answer.append(it.next());
		while (it.hasNext()) {
			T element = it.next();
			if(element == null) continue;

			answer.append(separator).append(element.toString().trim());
		}
		return answer.toString();
	}

	public static boolean startsWithIgnoreWhitespaces(String prefix, String string) {

		int index1 = 0, index2 = 0, length1 = prefix.length(), length2 = string.length();
		char ch1 = ' ', ch2 = ' ';

		for (; index1 < length1 && index2 < length2; index1++, index2++) {

			while (index1 < length1 && Character.isWhitespace(ch1 = prefix.charAt(index1))) {
				index1++;
			}

			while (index2 < length2 && Character.isWhitespace(ch2 = string.charAt(index2))) {
				index2++;
			}

			if (index1 == length1 && index2 == length2) {
				return true;
			}

			if (ch1 != ch2) {
				return false;
			}
		}

		return index1 >= length1 || index2 < length2;
	}

	/**
	 * Converts the given string to camel case, treating spaces and the given delimiters as word boundaries
	 * @param str
	 * @param capitalizeFirstLetter
	 * @param delimiters
	 * @return camel case equivalent of given string
	 */
	public static String toCamelCase(String str, boolean capitalizeFirstLetter, char... delimiters) {

		if (nil(str)) {
			return str;
		}

		str = str.toLowerCase();
		final int strLen = str.length();
		int[] newCodePoints = new int[strLen];
		int outOffset = 0;

		Set<Integer> delimiterSet = generateDelimiterSet(delimiters);
		boolean capitalizeNext = false;
		if (capitalizeFirstLetter) {
			capitalizeNext = true;
		}

		for (int index = 0; index < strLen; ) {
			final int codePoint = str.codePointAt(index);

			if (delimiterSet.contains(codePoint)) {
				capitalizeNext = true;
				if (outOffset == 0) {
					capitalizeNext = false;
				}
				index += Character.charCount(codePoint);
			} else if (capitalizeNext || outOffset == 0 && capitalizeFirstLetter) {
				final int titleCaseCodePoint = Character.toTitleCase(codePoint);
				newCodePoints[outOffset++] = titleCaseCodePoint;
				index += Character.charCount(titleCaseCodePoint);
				capitalizeNext = false;
			} else {
				newCodePoints[outOffset++] = codePoint;
				index += Character.charCount(codePoint);
			}
		}

		if (outOffset != 0) {
			return new String(newCodePoints, 0, outOffset);
		}
		return str;
	}

	/**
	 * Builds the set of delimiter code points, always including the space character
	 * @param delimiters
	 * @return
	 */
	private static Set generateDelimiterSet(char[] delimiters) {

		Set delimiterHashSet = new HashSet();
		delimiterHashSet.add(Character.codePointAt(new char[]{' '}, 0));

		if (delimiters == null || delimiters.length == 0) {
			return delimiterHashSet;
		}

		for (int index = 0; index < delimiters.length; index++) {
			delimiterHashSet.add(Character.codePointAt(delimiters, index));
		}

		return delimiterHashSet;
	}

	// Encodes the string as UTF-8 bytes
	public static byte[] toBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromBytes(byte[] bytes) {
		return fromBytes(bytes, 0, bytes.length);
	}

	// reverse of toBytes
	public static String fromBytes(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	public static int base64EncodedLength(int decodedLength, boolean withPadding) {
		if (withPadding) {
			return 4 * ((decodedLength + 2) / 3);
		} else {
			int n = decodedLength % 3;
			return (4 * (decodedLength / 3)) + (n == 0 ? 0 : n + 1);
		}
	}

	 public static int storageEncryptionLengthPredictor(int encStrLen, boolean isBased64) {

		if(isBased64) {
			encStrLen = encStrLen/4*3; // safe to discard partial block
		}
		int cipherLenBasedOnAES = (encStrLen/16+1)*16; 
		int sePreFixLen = 4; // 4 bytes(ASCII) is prepend to the ciphertext

		int encodeBase64Len = (int) Math.ceil(cipherLenBasedOnAES/3.0d)*4; // ceil(s/3)*4

		return sePreFixLen + encodeBase64Len;
	}
	 
}
