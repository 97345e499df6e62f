/*
 * Parses JSON incrementally, one token step per call, so positions of values at given key paths
 * can be found while the text is still arriving and without building a tree. Each call to parse
 * advances a state machine: fStateStack holds one state per nesting level, and fPathStack holds
 * the keys and "[n]" array indexes from the innermost level outward. A token cut off by the end of
 * input stays in fPartial, and nextChar reads it again on the next call before any new text.
 * findPathValue, strictValue, currentValue and ObjectIterator all drive parse in loops and read
 * this shared state to decide where to stop.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.InvalidStructureException;
import com.glide.util.GlideProperty;

import java.util.ArrayDeque;
import java.util.Deque;

public class JsonStreamParser {

	/**
	 * Parser states: fState holds the current one and fStateStack holds one per nesting level. The
	 * root must open with an object or an array from START, and END is set only when that root
	 * container closes.
	 */
	public static final int	STATE_START              =  0;
	public static final int	STATE_END                =  1;
	public static final int	STATE_ERROR              =  2;
	public static final int	STATE_ARRAY_START        =  3;
	public static final int	STATE_IN_ARRAY           =  4;
	public static final int	STATE_OBJECT_START       =  5;
	public static final int	STATE_IN_OBJECT          =  6;
	public static final int	STATE_AFTER_ARRAY_OR_OBJECT =  7;
	public static final int	STATE_IN_IDENTIFIER      =  8;
	public static final int	STATE_AFTER_IDENTIFIER   =  9;
	public static final int	STATE_BEFORE_VALUE       = 10;
	public static final int	STATE_AFTER_VALUE        = 11;
	public static final int	STATE_IN_STRING          = 12;
	public static final int	STATE_IN_NUMBER          = 13;
	public static final int	STATE_IN_LITERAL         = 14;

	/**
	 * Maximum nesting depth, at one slot per level: the root container is at slot 0 and each
	 * member or element is one level below its container. The catch in parse turns an overflow
	 * into an InvalidStructureException.
	 */
	private static final int STATE_STACK_SIZE         = 200;
	private static final int INITIAL_PATH_STACK_SIZE  = 30;
	/**
	 * Slots of the two-element index array that nextChar updates: the next position in the input,
	 * and the next position in fPartial to replay.
	 */
	private static final int JSON_INDEX                =  0;
	private static final int PARTIAL_INDEX             =  1;

	private static final String HEXADECIMAL_CHARS     = "0123456789abcdefABCDEF";

	private static final String JSON_MAX_PARTIAL_LENGTH_PROPERTY_NAME = "com.glide.transform.json.max-partial-length";

	/**
	 * Caps how many characters one string, identifier or number may buffer in fPartial; 16 * 1024
	 * is 16384.
	 */
	private static final GlideProperty JSON_MAX_PARTIAL_LENGTH_PROPERTY = new GlideProperty(JSON_MAX_PARTIAL_LENGTH_PROPERTY_NAME, 16 * 1024);

	/**
	 * Keys and "[n]" array indexes of the current position, innermost first because push adds at
	 * the head; findPathValue may put a "*" marker at the bottom for the root.
	 */
	private final Deque<String> fPathStack = new ArrayDeque<String>(INITIAL_PATH_STACK_SIZE);
	private final int[] fStateStack = new int[STATE_STACK_SIZE];
	/**
	 * Raw text of the token being read, including characters read before the input ran out.
	 * Strings keep their escapes undecoded and lose the closing quote, and the buffer is emptied
	 * once a token completes.
	 */
	private final StringBuilder fPartial = new StringBuilder(100);
	/**
	 * Index of the current level in fStateStack; it is -1 before the root container opens.
	 */
	private int fStateStackPointer = -1;
	/**
	 * Level in fStateStack whose return to AFTER_VALUE ends the container that currentValue is
	 * measuring, or -1 for none. It survives between calls, so an incomplete value can be resumed.
	 */
	private int fValueLevel = -1;
	private int fState = STATE_START;
	private String fError;
	/**
	 * Index of the latest element in the innermost array. It is reloaded from the "[n]" path entry
	 * after each comma, because nested arrays overwrite it.
	 */
	private int fCurArrayIndex;
	private int fMaxPartialLength = JSON_MAX_PARTIAL_LENGTH_PROPERTY.getInt();

	/**
	 * Returns the path outermost first: a stack holding "a", "[1]", "x" from head to tail gives
	 * {"x", "[1]", "a"}. While still in START it returns null, or {"*"} once findPathValue has
	 * marked the root.
	 */
	public String[] getPath() {
		if (fState == STATE_START)
			return fPathStack.size() == 0 ? null : new String[] {"*"};
		int index = fPathStack.size();
		String[] path = new String[index];
		// Fills from the end because the deque iterates innermost first.
		for (String p : fPathStack)
			path[--index] = p;
		return path;
	}

	public int getPathLength() {
		return fPathStack.size();
	}

	public int getState() {
		return fState;
	}

	public int getMaxPartialLength() {
		return fMaxPartialLength;
	}

	public void setMaxPartialLength(int maxPartialLength) {
		fMaxPartialLength = maxPartialLength;
	}

	public boolean isDone() {
		return fState == STATE_END || fState == STATE_ERROR;
	}

	public boolean isError() {
		return fState == STATE_ERROR;
	}

	public String getError() {
		return fError;
	}

	private boolean isRootPath(String[] path) {
		return path != null && path.length == 1 && "*".equals(path[0]);
	}

	/**
	 * Parses until the value at path is about to start and returns the index where parse stopped,
	 * so whitespace may come before the value. It returns -1 if the input ends or the document
	 * finishes first. An empty path returns the position of the root's opening bracket, and the
	 * root path {"*"} returns the first non-whitespace position without parsing.
	 */
	public int findPathValue(CharSequence json, int index, String[] path) throws InvalidStructureException {
		validate(index);
		if (isRootPath(path)) {
			if (fPathStack.isEmpty())
				fPathStack.push("*");
			return skipWhitespace(json, index);
		} else {
			int end = json.length();
			// parse runs before isDone is checked, so a step that reaches END ends the loop with
			// -1.
			while (index < end && (index = parse(json, index)) >= 0 && !isDone()) {
				// This is just after the root bracket was consumed, so index - 1 points at it.
				if (fStateStackPointer == 0 && path.length == 0 && (fState == STATE_OBJECT_START || fState == STATE_ARRAY_START))
					return index - 1;
				// BEFORE_VALUE is entered after a colon, or after an array's opening bracket or
				// comma, and by then the path stack already holds the value's key or index.
				if (fState == STATE_BEFORE_VALUE && pathMatches(path, false))
					return index;
			}
			return -1;
		}
	}

	/**
	 * Advances exactly one parse step and returns the new index. It returns -1 when no input is
	 * left, when the step ran out of input, or when the step ended the document.
	 */
	public int strictValue(CharSequence json, int index, String[] path) throws InvalidStructureException {
		validate(index);
		int end = json.length();
		return index < end && (index = parse(json, index)) >= 0 && !isDone() ? index : -1;
	}

	/**
	 * Parses to the end of the value that is about to start or is being read, and returns the
	 * index just past its text; for a string that index is its closing quote. It returns -1 if the
	 * parser is not at a value or the input ends, and it keeps fValueLevel so the next call
	 * resumes.
	 */
	public int currentValue(CharSequence json, int index) throws InvalidStructureException {
		if (fValueLevel < 0 && fState != STATE_BEFORE_VALUE && fState != STATE_IN_STRING && fState != STATE_IN_NUMBER && fState != STATE_IN_LITERAL && fState != STATE_OBJECT_START && fState != STATE_ARRAY_START)
			return -1;
		// An object or array value ends when its own level is back to AFTER_VALUE.
		if (fValueLevel < 0 && (fState == STATE_OBJECT_START || fState == STATE_ARRAY_START))
			fValueLevel = fStateStackPointer;
		int end = json.length();
		// Only a string at the value's own level counts. Strings inside a container value leave
		// this false, because fValueLevel is set by then.
		boolean isString = fValueLevel < 0 && fState == STATE_IN_STRING;
		while (index < end && (index = parse(json, index)) >= 0 && !isDone()) {
			if (fValueLevel < 0 && (fState == STATE_OBJECT_START || fState == STATE_ARRAY_START))
				fValueLevel = fStateStackPointer;
			isString |= fValueLevel < 0 && fState == STATE_IN_STRING;
			// A scalar ends at its first AFTER_VALUE. A container ends when its recorded level
			// returns to AFTER_VALUE, after AFTER_ARRAY_OR_OBJECT has popped its last child's path
			// entry.
			if (fState == STATE_AFTER_VALUE && (fValueLevel < 0 || fValueLevel == fStateStackPointer)) {
				fValueLevel = -1;
				return isString ? index - 1 : index;
			}
		}
		return -1;
	}

	public ObjectIterator getObjectIterator() {
		return new ObjectIterator();
	}

	/**
	 * Compares a path given outermost first with fPathStack from its innermost entry outward; a
	 * "*" in path matches any one entry. With isChild the innermost entry is skipped, so the
	 * result matches a direct child of path. Without it a trailing "*" is dropped, so {"a", "*"}
	 * matches a stack of exactly "a". A null path is the root: it matches an empty stack, or with
	 * isChild a lone "[n]" entry, and never a stack whose innermost entry is a key.
	 */
	private boolean pathMatches(String[] path, boolean isChild) {
		int pndx;
		if (null == path) {
			if (fPathStack.size() > 0 && '[' != fPathStack.getFirst().charAt(0))
				return false;
			if (fPathStack.size() == 0 && isChild)
				return true;
			pndx = 0;
		} else {
			pndx = path.length;
		}
		if (!isChild && pndx > 0 && "*".equals(path[pndx - 1]))
			--pndx;
		if (pndx != (isChild ? fPathStack.size() - 1 : fPathStack.size()))
			return false;
		for (String p : fPathStack) {
			if (isChild) {
				isChild = false;
				continue;
			}
			String p2 = path[--pndx];
			if (!"*".equals(p2) && !p.equals(p2))
				return false;
		}
		return true;
	}

	/**
	 * Performs one state transition and returns the index after what it consumed. It returns -1
	 * when the input ran out before the step could finish, leaving fState as it was so the same
	 * step runs again on the next call. Malformed input sets STATE_ERROR and throws through error.
	 */
	private int parse(final CharSequence json, int index) throws InvalidStructureException {
		try {
			switch (fState) {
				case STATE_START: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					char c = json.charAt(index++);
					if (c == '{') {
						fState = STATE_OBJECT_START;
						// The root container takes slot 0 of the state stack.
						fStateStack[++fStateStackPointer] = fState;
					} else if (c == '[') {
						fState = STATE_ARRAY_START;
						fStateStack[++fStateStackPointer] = fState;
					} else {
						error(String.format("JSON must be an object or an array: '%c'", c), index);
					}
					return index;
				}
				case STATE_END:
					return index;
				case STATE_ERROR:
					return -1;
				case STATE_ARRAY_START:
				case STATE_IN_ARRAY: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					// After a comma the previous element's "[n]" entry is popped and its number
					// restores fCurArrayIndex: "[3]" gives 3, so the next element becomes "[4]".
					if (fState == STATE_IN_ARRAY) {
						String arrayIndex = fPathStack.pop();
						if (arrayIndex != null && arrayIndex.length() >= 3 && arrayIndex.charAt(0) == '[')
							fCurArrayIndex = Integer.parseInt(arrayIndex.substring(1, arrayIndex.length() - 1));
					} else {
						fCurArrayIndex = -1;
						fStateStack[fStateStackPointer] = fState = STATE_IN_ARRAY;
						// A bracket that closes at once makes an empty array with no path entry to
						// pop, so its level goes straight to AFTER_VALUE, or to END at the root.
						// Otherwise the character is put back for the first element.
						if (json.charAt(index++) == ']') {
							fStateStack[fStateStackPointer] = fState = fStateStackPointer == 0 ? STATE_END : STATE_AFTER_VALUE;
							return index;
						} else {
							--index;
						}
					}
					// Each element gets its own level above the array's, starting in BEFORE_VALUE.
					++fCurArrayIndex;
					fPathStack.push("[" + fCurArrayIndex + "]");
					fState = STATE_BEFORE_VALUE;
					fStateStack[++fStateStackPointer] = STATE_BEFORE_VALUE;
					return index;
				}
				case STATE_OBJECT_START:
				case STATE_IN_OBJECT: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					char c = json.charAt(index++);
					if (fState == STATE_IN_OBJECT) {
						// The previous member's key is dropped before the next identifier is read.
						fPathStack.pop();
					} else {
						fState = STATE_IN_OBJECT;
						fStateStack[fStateStackPointer] = fState;
						if (c == '}') {
							fStateStack[fStateStackPointer] = fState = fStateStackPointer == 0 ? STATE_END : STATE_AFTER_VALUE;
							return index;
						}
					}
					// Anything but an opening quote where a key must start is an error, so a
					// trailing comma before } fails here.
					if (c != '"')
						error("Identifier expected", index);
					fState = STATE_IN_IDENTIFIER;
					fStateStack[++fStateStackPointer] = fState;
					return index;
				}
				// Reached one step after a nested container closes. It pops the entry of the
				// container's last member or element, leaving the container's own key or index on
				// top, and marks the container's level as a finished value.
				case STATE_AFTER_ARRAY_OR_OBJECT: {
					fPathStack.pop();
					fStateStack[fStateStackPointer] = fState = STATE_AFTER_VALUE;
					return index;
				}
				case STATE_IN_IDENTIFIER: {
					index = processString(json, index, "identifier");
					if (index < 0)
						return -1;
					// The raw key text becomes the member's path entry.
					fPathStack.push(fPartial.toString());
					fPartial.setLength(0);
					fStateStack[fStateStackPointer] = fState = STATE_AFTER_IDENTIFIER;
					return index;
				}
				case STATE_AFTER_IDENTIFIER: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					char c = json.charAt(index++);
					if (c != ':')
						error("Colon required after identifier", index);
					fStateStack[fStateStackPointer] = fState = STATE_BEFORE_VALUE;
					return index;
				}
				case STATE_BEFORE_VALUE: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					char c = json.charAt(index++);
					switch (c) {
						case '"':
							fStateStack[fStateStackPointer] = fState = STATE_IN_STRING;
							return index;
						case '{':
							fStateStack[fStateStackPointer] = fState = STATE_OBJECT_START;
							return index;
						case '[':
							fStateStack[fStateStackPointer] = fState = STATE_ARRAY_START;
							return index;
						case 'n':
						case 't':
						case 'f':
							fStateStack[fStateStackPointer] = fState = STATE_IN_LITERAL;
							// Literals and numbers return the index of their first character, so
							// processLiteral and processNumber read that character again
							// themselves.
							return index - 1;
						case '-':
						case '0': case '1': case '2': case '3': case '4':
						case '5': case '6': case '7': case '8': case '9':
							fStateStack[fStateStackPointer] = fState = STATE_IN_NUMBER;
							return index - 1;
						default:
							error(String.format("Value expected: '%c'", c), index);
							return index;
					}
				}
				case STATE_AFTER_VALUE: {
					index = skipWhitespace(json, index);
					if (index < 0)
						return -1;
					char c = json.charAt(index++);
					// The value's level is left and the containing level's state, IN_OBJECT or
					// IN_ARRAY, takes over. After a comma, that state pops the finished key or
					// index on the next step.
					fState = fStateStack[--fStateStackPointer];
					if (c == ',')
						return index;
					if (c == '}') {
						if (fState != STATE_IN_OBJECT)
							error("Unexpected end of object", index);
						// Closing the root ends the document. A nested container first passes
						// through AFTER_ARRAY_OR_OBJECT so that its last member's path entry gets
						// popped.
						fStateStack[fStateStackPointer] = fState = fStateStackPointer == 0 ? STATE_END : STATE_AFTER_ARRAY_OR_OBJECT;
						return index;
					}
					if (c == ']') {
						if (fState != STATE_IN_ARRAY)
							error("Unexpected end of array", index);
						fStateStack[fStateStackPointer] = fState = fStateStackPointer == 0 ? STATE_END : STATE_AFTER_ARRAY_OR_OBJECT;
						return index;
					}
					// error always throws, so control never falls into the next case.
					error(String.format("Unexpected character '%c' after value", c), index);
				}
				case STATE_IN_STRING: {
					index = processString(json, index, "string");
					if (index < 0)
						return -1;
					fPartial.setLength(0);
					fStateStack[fStateStackPointer] = fState = STATE_AFTER_VALUE;
					return index;
				}
				case STATE_IN_NUMBER: {
					index = processNumber(json, index);
					if (index < 0)
						return -1;
					fPartial.setLength(0);
					fStateStack[fStateStackPointer] = fState = STATE_AFTER_VALUE;
					return index;
				}
				case STATE_IN_LITERAL: {
					index = processLiteral(json, index);
					if (index < 0)
						return -1;
					fPartial.setLength(0);
					fStateStack[fStateStackPointer] = fState = STATE_AFTER_VALUE;
					return index;
				}
				default:
					return index;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A push past the last slot raises the exception with the pointer already at
			// STATE_STACK_SIZE, and that case is reported as a structure error. Any other
			// out-of-bounds error is rethrown.
			if (fStateStackPointer >= STATE_STACK_SIZE)
				error("Exceeded internal state stack size of " + STATE_STACK_SIZE, index);
			throw e;
		}
	}

	/**
	 * Reads up to and including the closing quote, checking escapes without decoding them, and
	 * returns the index after the quote, or -1 if the input ends first. An escaped quote is read
	 * as the character after a backslash, so it never ends the string.
	 */
	private int processString(CharSequence json, int index, String what) throws InvalidStructureException {
		int[] indexes = new int[2];
		indexes[JSON_INDEX] = index;
		for (;;) {
			int c = nextChar(json, indexes);
			if (c < 0)
				return -1;
			if (c == '"') {
				// Drops the closing quote so fPartial holds just the raw content.
				fPartial.setLength(fPartial.length() - 1);
				return indexes[JSON_INDEX];
			}
			if (c == '\\') {
				c = nextChar(json, indexes);
				if (c < 0)
					return -1;
				else if (c == 'u') {
					for (int i = 0; i < 4; i++) {
						c = nextChar(json, indexes);
						if (c < 0)
							return -1;
						if (HEXADECIMAL_CHARS.indexOf(c) < 0)
							error(String.format("Invalid Unicode escape hexadecimal digit in string: '%c'", c), indexes[JSON_INDEX]);
					}
				} else if ("\"\\/bfnrt".indexOf(c) < 0) {
					error(String.format("Invalid escape character in string: '%c'", c), indexes[JSON_INDEX]);
				}
			}
			// The limit is checked after every character, so an overlong string fails as soon as
			// its buffered text passes fMaxPartialLength.
			checkPartial(what, indexes[JSON_INDEX]);
		}
	}

	/**
	 * Matches true, false or null against the expected spelling one character at a time and
	 * returns the index after it. The character that follows is not checked here.
	 */
	private int processLiteral(CharSequence json, int index) throws InvalidStructureException {
		int[] indexes = new int[2];
		indexes[JSON_INDEX] = index;
		int c = nextChar(json, indexes);
		String literal;
		switch (c) {
			case 't':
				literal = "true";
				break;
			case 'f':
				literal = "false";
				break;
			case 'n':
				literal = "null";
				break;
			default:
				throw new IllegalStateException();	// this can't happen
		}
		for (int i = 1; i < literal.length(); ++i) {
			c = nextChar(json, indexes);
			if (c < 0)
				return -1;
			if (c != literal.charAt(i))
				error("Value expected", index);
		}
		return indexes[JSON_INDEX];
	}

	/**
	 * Checks the JSON number grammar and returns the index of the first character after the
	 * number, which is left for the AFTER_VALUE step. It returns -1 whenever the input ends, even
	 * right after a digit. For "-12.5e+3," it reads the digits 12, the fraction 5 and the exponent
	 * +3, and the returned index points at the comma.
	 */
	private int processNumber(CharSequence json, int index) throws InvalidStructureException {
		int[] indexes = new int[2];
		indexes[JSON_INDEX] = index;
		int c = nextChar(json, indexes);

		// optional leading minus
		if (c == '-')
			c = nextChar(json, indexes);

		// leading digit(s)
		if (c >= '0' && c <= '9') {
			// A leading zero may not be followed by more digits, so only the next character is
			// read; in "01" the 1 then fails in AFTER_VALUE.
			c = c == '0' ? nextChar(json, indexes) : processDigits(json, indexes, false);

			// optional fractional part
			if (c == '.')
				c = processDigits(json, indexes, true);

			// optional exponent
			if (c == 'e' || c == 'E') {
				if ((c = nextChar(json, indexes)) == '-' || c == '+')
					c = nextChar(json, indexes);
				if (c < '0' || c > '9') {
					if (c >= 0)
						error("Invalid number format", indexes[JSON_INDEX]);
				} else {
					c = processDigits(json, indexes, false);
				}
			}
		} else if (c >= 0) {
			error("Invalid number format", indexes[JSON_INDEX]);
		}

		// Steps back over the terminating character, which nextChar already consumed.
		return c < 0 ? -1 : --indexes[JSON_INDEX];
	}

	/**
	 * Reads digits and returns the first non-digit, or -1 at the end of input. With required set,
	 * at least one digit must come first, as after a decimal point.
	 */
	private int processDigits(CharSequence json, int[] indexes, boolean required) throws InvalidStructureException {
		int c;
		while ((c = nextChar(json, indexes)) >= '0' && c <= '9') {
			required = false;
			checkPartial("number", indexes[JSON_INDEX]);
		}
		// out of input: the number is incomplete, not invalid
		if (c < 0)
			return -1;
		if (required)
			error("Invalid number format", indexes[JSON_INDEX]);
		return c;
	}

	/**
	 * Moves index back by one so the message and the exception point at the offending character,
	 * which callers have already stepped past.
	 */
	private void error(String message, int index) throws InvalidStructureException {
		fState = STATE_ERROR;
		fError = "JsonStreamParser[" + --index + "]: " + message;
		throw new InvalidStructureException(fError, index);
	}

	/**
	 * Replays characters from fPartial until the replay position catches up, then reads from json.
	 * Each new character is appended to fPartial and both positions advance, so they stay in step.
	 * It returns -1 when both sources are used up.
	 */
	private int nextChar(CharSequence json, int[] indexes) {
		if (indexes[PARTIAL_INDEX] < fPartial.length())
			return fPartial.charAt(indexes[PARTIAL_INDEX]++);
		if (indexes[JSON_INDEX] >= json.length())
			return -1;
		++indexes[PARTIAL_INDEX];
		char c = json.charAt(indexes[JSON_INDEX]++);
		fPartial.append(c);
		return c;
	}

	/**
	 * Only the length of fPartial counts, and that length includes characters kept from earlier
	 * calls.
	 */
	private void checkPartial(String what, int index) throws InvalidStructureException {
		if (fPartial.length() > fMaxPartialLength)
			error(String.format("Exceeded maximum allowed length %d for a %s", fMaxPartialLength, what), index);
	}

	/**
	 * Guards the entry points: a negative index, or a parser already at END or ERROR, is rejected
	 * with an unchecked exception.
	 */
	private void validate(int index) {
		if (index < 0)
			throw new IllegalArgumentException("index may not be less than zero: " + index);
		if (isDone())
			throw new IllegalStateException("JsonStreamParser: " + (isError() ? "ERROR" : "DONE"));
	}

	/**
	 * Returns the first non-whitespace index at or after index, or -1 if only whitespace remains.
	 */
	private static int skipWhitespace(CharSequence json, int index) {
		int end = json.length();
        while (index < end) {
			 if (!Character.isWhitespace(json.charAt(index)))
            	break;
			index++;
		}
        return index < end ? index : -1;
	}

	public int getStateStackPointer() {
		return fStateStackPointer;
	}

	/**
	 * Walks the direct children of the value at the parser's path when the iterator is created,
	 * one child per call, by driving the enclosing parser's parse.
	 */
	public class ObjectIterator {
		private final String[] fParentPath;
		/**
		 * True while a matched child has started but its AFTER_VALUE has not yet been seen, so a
		 * call that ran out of input resumes inside it.
		 */
		private boolean fParsingChild;
		/**
		 * Where the current child starts, or -1 until one is found.
		 */
		private int fChildStartIndex;
		private boolean fDone;

		/**
		 * The parent path is captured here, and every later match compares against it.
		 */
		public ObjectIterator() {
			fParentPath = getPath();
		}

		/**
		 * Navigate the parent object's children, if any, to find the next one which is an object.
		 * @param json the JSON string
		 * @param index the index into <code>json</code> at which to start parsing
		 * @return the index after the found child object, the index after the parent's value
		 *         if there are no more children, or -1 if the input is incomplete.
		 * @throws InvalidStructureException if the JSON is malformed
		 */
		public int nextObject(CharSequence json, int index) throws InvalidStructureException {
			validate(index);
			if (!fParsingChild)
				fChildStartIndex = -1;
			int end = json.length();
			// isDone here is the iterator's own, so it also stops once fDone is set.
			while (index < end && !isDone() && (index = parse(json, index)) >= 0 && !isDone()) {
	 			if (!fParsingChild) {
					// The '{' was just consumed, so the child starts at index - 1. Children that
					// are not objects are parsed over without matching.
					if (fState == STATE_OBJECT_START && pathMatches(fParentPath, true)) {
						fParsingChild = true;
						fChildStartIndex = index - 1;
					} else if (fState == STATE_AFTER_VALUE && pathMatches(fParentPath, false)) {
						fDone = true;
						return index;
					}
				} else if (fState == STATE_AFTER_VALUE && pathMatches(fParentPath, true)) {
					fParsingChild = false;
					return index;
				}
			}
			return -1;
		}

		/**
		 * Navigate the parent object's children, if any, to find the next one of any type.
		 * @param json the JSON string
		 * @param index the index into <code>json</code> at which to start parsing
		 * @return the index after the found child, or -1 if the input is incomplete
		 *         or there are no more children.
		 * @throws InvalidStructureException if the JSON is malformed
		 */
		public int nextChild(CharSequence json, int index) throws InvalidStructureException {
			validate(index);
			if (!fParsingChild)
				fChildStartIndex = -1;
			int end = json.length();
			while (index < end && !isDone() && (index = parse(json, index)) >= 0 && !isDone()) {
				if (!fParsingChild) {
					if ((fState == STATE_OBJECT_START || fState == STATE_ARRAY_START ||
						 fState == STATE_IN_STRING || fState == STATE_IN_NUMBER || fState == STATE_IN_LITERAL) && pathMatches(fParentPath, true)) {
						fParsingChild = true;
						// Numbers and literals stop with index on their first character, while
						// strings and containers stop just past the opening quote or bracket. The
						// root array reached with no parent path starts just past its '['.
						if (fState == STATE_IN_NUMBER || fState == STATE_IN_LITERAL || (fState == STATE_ARRAY_START && fParentPath == null && fPathStack.size() == 0))
							fChildStartIndex = index;
						else
							fChildStartIndex = index - 1;
					} else if (fState == STATE_AFTER_VALUE && pathMatches(fParentPath, false)) {
						fDone = true;
						// Unlike nextObject, this reports the end of the parent as -1, so callers
						// tell it apart from incomplete input through isDone.
						return -1;
					 }
				} else if (fState == STATE_AFTER_VALUE && pathMatches(fParentPath, true)) {
					fParsingChild = false;
					return index;
				}
			}
			return -1;
		}

		public String[] getParentPath() {
			return fParentPath;
		}

		public int getChildStartIndex() {
			return fChildStartIndex;
		}

		public boolean isDone() {
			return fDone || JsonStreamParser.this.isDone();
		}

		/**
		 * True when the path holds exactly one entry and that entry is an array index.
		 */
		public boolean finishedOnArray() {
			return fPathStack.size() == 1 && '[' == fPathStack.getFirst().charAt(0);
		}
	}
}
