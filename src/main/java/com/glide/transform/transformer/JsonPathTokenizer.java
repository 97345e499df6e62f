package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.InvalidPathStructureException;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonPathTokenizer {

	/*
	 * Administrative regexes to identify and capture legal JSON paths
	 */
    private static final String IS_BRACKET_REGEX = "^\\${0,1}((\\[[^\\]\\[]+\\]$)|(\\[[^\\]\\[]+\\](?=[^.])(\\[.+\\])*$))";
    private static final String BRACKET_REGEX = "\\[([^\\[\\]]*)\\]";  // try to capture everything inside brackets
    /**
     * Flags an empty [] or an unquoted bracket key that is not all digits, such as [abc] or [*].
     * Keys like ['abc'] and [0] pass.
     */
    private static final String MALFORMED_REGEX = "^[^\\$\\[\\]]+$|\\[[^']*[^'0-9\\]\\[]+[^']*\\]|\\[\\]";
    private static final Pattern IS_BRACKET_PATTERN = Pattern.compile(IS_BRACKET_REGEX);
    private static final Pattern BRACKET_PATTERN = Pattern.compile(BRACKET_REGEX, Pattern.MULTILINE);
    private static final Pattern MALFORMED_PATTERN = Pattern.compile(MALFORMED_REGEX, Pattern.MULTILINE);
    

	enum JsonPathSyntax { DOT_SYNTAX, BRACKET_SYNTAX; }
	
	/**
	 * Lexes and validates a JSONPath string, returns a tokenized version of that path.
	 * @param path
	 * @return tokenized array generated from the input path
	 * @throws InvalidPathStructureException
	 */
	public static String[] tokenize(String path) throws InvalidPathStructureException {
		// A nil path yields null rather than an exception; validate simply returns for it.
		if (StringUtil.nil(path)) { 
			return null; 
		}
		
        // Only a path made entirely of bracket keys counts as bracket syntax; a mixed form like
        // $.a['b'] falls to dot validation.
        JsonPathSyntax syntax = getJsonPathSyntax(path);		
		
		if (JsonPathSyntax.DOT_SYNTAX == syntax) {
			validateDotSyntax(path);
			return tokenizeDotSyntax(path);
		} else if (JsonPathSyntax.BRACKET_SYNTAX == syntax) {
			validateBracketSyntax(path);
			return tokenizeBracketSyntax(path);
		}
		
		throw new InvalidPathStructureException("Invalid JSON Path: "+path);
	}
	
	/**
	 * Parses for syntax violations for a given json path string.
	 * @param path
	 * @throws InvalidPathStructureException
	 */
	public static void validate(String path) throws InvalidPathStructureException {
		
		if(StringUtil.nil(path)){ 
			return;
		}
		
        JsonPathSyntax syntax = getJsonPathSyntax(path);      
		
		if (JsonPathSyntax.DOT_SYNTAX == syntax) {
			validateDotSyntax(path);
		} else if (JsonPathSyntax.BRACKET_SYNTAX == syntax) {
			validateBracketSyntax(path);
		} else {
			throw new InvalidPathStructureException("Invalid JSON Path: "+path);
		}
	}
	
	/**
	 * Converts a json path string into an array based on the dot syntax
	 * but removes root element. ex: $.key1.child.age will translate to [key1, child, age]
	 * @param path
	 * @return
	 */
	private static String[] tokenizeDotSyntax(String path){		

		// Since JSONPath uses dot syntax, split at those tokens
		String[] tokens = path.split(JsonConstants.PATH_SEPARATOR_REGEX);
		
		// ignore first element since it always starts with '$.'
		return Arrays.copyOfRange(tokens, 1, tokens.length);
	}
	
	/**
	 * Converts a json path string to an array based on bracket syntax. 
	 * $['root']['age'] will translate to [root, age]. 
	 * Unquoted values such as $[0] are turned into arrays. ie.., $[0] -> [[0]]
	 * @param path
	 * @return string array that tokenizes the inputted path
	 */
	private static String[] tokenizeBracketSyntax(String path){
		// Quoted keys lose their quotes, and unquoted keys keep their brackets to mark an array
		// index: $['a'][0] gives [a, [0]].
		Matcher m = BRACKET_PATTERN.matcher(path);
		
		ArrayList<String> keys = new ArrayList<String>();
		
		// Iterate through and try to match every searched capture group
		while(m.find()){
			// Group 1 is never empty here, since validation rejects [] first; charAt(0) below
			// relies on that.
			String key = m.group(1);
			keys.add(key);
		}
		
		// strip or create maps for bracket keys
		String[] tokens = keys.stream().map((String t) ->{
			// strip values around keys, otherwise it's an integer array.
			return (JsonConstants.PATH_QUOTE == t.charAt(0)) ? t.substring(1,t.length()-1) : JsonConstants.PATH_BRACKET_BEGIN+ t +JsonConstants.PATH_BRACKET_END;
		}).toArray(String[]::new);
		
		return tokens;
	}
	
	/**
	 * JsonPath root has to be '$.' if using dot syntax. So rudimentary
	 * check for validation is length and the second char
	 * @param path
	 * @throws InvalidPathStructureException
	 */
	private static void validateDotSyntax(String path) throws InvalidPathStructureException {

	    // Enforce length check for root as top level should have '$.' prefix
	    if (path.length() < 3 || JsonConstants.PATH_SEPARATOR_CHAR != path.charAt(1)) {
	        // Only the length and a dot at index 1 are checked, so "$" and "$a" fail. The first
	        // character itself is not checked, and tokenizing drops whatever precedes the first
	        // dot.
	        throw new InvalidPathStructureException("Invalid JSON Path: " + path);
	    }
	}
	
	/**
	 * Checks if bracket syntax is malformed. such as []
	 * @param path
	 * @throws InvalidPathStructureException
	 */
	private static void validateBracketSyntax(String path) throws InvalidPathStructureException {	
		// find, not matches: one malformed fragment anywhere rejects the whole path.
		Matcher m = MALFORMED_PATTERN.matcher(path);
		
		// check if path is malformed
		if(m.find()){
			throw new InvalidPathStructureException("Invalid JSON Path: " + path);
		}		
	}
	
	/**
	 * Checks the path syntax used (dot or bracket)
	 * @param path
	 * @return
	 */
	private static JsonPathSyntax getJsonPathSyntax(String path){
		// The whole path must fit, and after the first bracket the next character must not be a
		// dot.
		Matcher m = IS_BRACKET_PATTERN.matcher(path);
		
		// if match found, it implies bracket
		if(m.matches()){
			return JsonPathSyntax.BRACKET_SYNTAX;
		}
		
		// if no match found, it's considered dot syntax
		return JsonPathSyntax.DOT_SYNTAX;
	}
}
