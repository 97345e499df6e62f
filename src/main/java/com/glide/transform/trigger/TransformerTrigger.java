package com.glide.transform.trigger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A trigger tests one string against fTrigger using fType. Each positive result counts toward
 * fLimit, and once the count reaches the limit, evaluate returns false.
 */
public class TransformerTrigger {
	
	public static final int DEFAULT_LIMIT = 10;
	
	private final String fTransformerId;
	private final String fSymbol;
	private boolean fEnabled = true;
	private final boolean fOnInput;
	private boolean fCaseSensitive;
	private String fTrigger;
	private TransformerTriggerType fType;
	private int fLimit;
	private int fCount;
	/**
	 * This caches the compiled pattern. Each synchronized setter clears it, so the next evaluate
	 * recompiles with the new trigger, type or case setting.
	 */
	private Pattern fRegEx;

	public TransformerTrigger(String transformerId, String symbol, String trigger, TransformerTriggerType type,
			boolean onInput) {
		this(transformerId, symbol, trigger, type, onInput, true, DEFAULT_LIMIT);
	}

	public TransformerTrigger(String transformerId, String symbol, String trigger, TransformerTriggerType type,
			boolean onInput, boolean caseSensitive, int limit) {
		if (transformerId == null) {
			throw new IllegalArgumentException("transformerId");
		}
		fTransformerId = transformerId;
		fSymbol = symbol;
		fTrigger = trigger;
		fType = type;
		fOnInput = onInput;
		fCaseSensitive = caseSensitive;
		// The limit is not range checked here. A negative limit keeps inEffect false from the
		// start.
		fLimit = limit;
	}

	public String getTransformerId() {
		return fTransformerId;
	}

	public String getSymbol() {
		return fSymbol;
	}

	public boolean isEnabled() {
		return fEnabled;
	}

	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	public boolean isOnInput() {
		// A trigger without a symbol always counts as on input, whatever fOnInput holds.
		// TransformerTriggers files it in the ON_INPUT slot.
		return (fSymbol == null) || fOnInput;
	}

	public boolean isCaseSensitive() {
		return fCaseSensitive;
	}

	public synchronized void setCaseSensitive(boolean casesSensitive) {
		fRegEx = null;
		fCaseSensitive = casesSensitive;
	}

	public String getTrigger() {
		return fTrigger;
	}

	public synchronized void setTrigger(String trigger) {
		fRegEx = null;
		fTrigger = trigger;
	}

	public TransformerTriggerType getType() {
		return fType;
	}

	public synchronized void setType(TransformerTriggerType type) {
		if (type == null) {
			throw new IllegalArgumentException("type");
		}
		fRegEx = null;
		fType = type;
	}

	public int getLimit() {
		return fLimit;
	}

	public void setLimit(int limit) {
		if (limit < 0) {
			throw new IllegalArgumentException("limit: " + limit);
		}
		fLimit = limit;
	}

	public int getCount() {
		return fCount;
	}

	/**
	 * <p>Notes: this method is not synchronized,
	 * it assumes that it is being called in a thread safe context</p>
	 * 
	 * @return -- incremented value
	 */
	public int incCount() {
		return ++fCount;
	}

	/**
	 * <p>Notes: this method is not synchronized,
	 * it assumes that it is being called in a thread safe context</p>
	 */
	public void resetCount() {
		fCount = 0;
	}

	/**
	 * <p>Notes: this method is not synchronized,
	 * it assumes that it is being called in a thread safe context</p>
	 */
	public boolean inEffect() {
		// With DEFAULT_LIMIT 10, ten positive evaluations switch the trigger off until resetCount.
		// A limit of 0 means it never fires.
		return fEnabled && (fCount < fLimit);
	}

	/**
	 * Evaluate the trigger, 
	 * note: 
	 *   * if triggers limit is reached will not evaluate
	 *   * on a positive result {@link TransformerTrigger#incCount()} is invoked, which is not synchronized
	 *   * it may be called in a non thread safe context from the same thread
	 * 
	 * @param s -- value to perform the test
	 * @return -- returns evaluation result
	 */	
	public boolean evaluate(String s) {
		if(!inEffect()) {
			return false;
		}
		// Fields are copied to locals so the rest of this unsynchronized call uses one set of
		// trigger, type and case values.
		String trigger = fTrigger;
		String original = trigger;
		TransformerTriggerType type = fType;
		boolean caseSensitive = fCaseSensitive;
		boolean result = false;
		Pattern regEx = null;
		
		if (type == null) {
			throw new IllegalStateException("No transformer trigger type");
		}
		
		switch (type) {
			case REGEX_ANY_MATCH:
			case REGEX_NOT_ANY_MATCH:
			case REGEX_FULL_MATCH:
			case REGEX_NOT_FULL_MATCH:
				regEx = fRegEx;
				if (regEx == null) {
					if (trigger == null) {
						throw new IllegalStateException("No transformer trigger regular expression");
					}
					// an anchored expression will fail for null text
					// anyway but this is controlled by the caller of evaluate()
					if ((type == TransformerTriggerType.REGEX_FULL_MATCH) || (type == TransformerTriggerType.REGEX_NOT_FULL_MATCH)) {
						// force the expression to establish the full text to match
						boolean anchorStart = !trigger.startsWith("\\A");
						boolean anchorEnd = !trigger.endsWith("\\Z") && !trigger.endsWith("\\z");
						if (anchorStart || anchorEnd) {
							// For example, "a+b" becomes "\A(?:a+b)\z". A trigger already ending in
							// "\Z" is kept, and that anchor still allows one trailing line
							// terminator.
							trigger = (anchorStart ? "\\A" : "") + "(?:" + trigger + ")" + (anchorEnd ? "\\z" : "");
						}
					}
					// compile the regex. set case sensitivity.
					if (!caseSensitive) {
						// The case flag is prepended after anchoring, giving "(?i)\A(?:a+b)\z".
						trigger = "(?i)" + trigger;
					}
					regEx = Pattern.compile(trigger);
					cacheRegEx(regEx, original, type, caseSensitive);
				}
				break;
				
			case EQUALS:		
			case NOT_EQUALS:	
				// The reference check makes a null string equal to a null trigger. A null trigger
				// never equals a non-null string.
				result = (s == trigger) || (trigger != null && 
						(caseSensitive ? trigger.equals(s) : trigger.equalsIgnoreCase(s)));
				break;
				
			case EXISTS:		
			case NOT_EXISTS:	
				// The trigger text is ignored here. NOT_EXISTS holds only for a null string.
				result = (s != null);
				break;
				
			case CONTAINS:		
			case NOT_CONTAINS:	
				// When case-insensitive, the trigger is quoted, so regex characters match
				// literally. For example, "a.b" matches "A.B" but not "axb". A null trigger
				// matches only a null string.
				if (!caseSensitive && (trigger != null)) {
					regEx = fRegEx;
					if (regEx == null) {
						cacheRegEx(regEx = Pattern.compile("(?i)" + Pattern.quote(trigger)), trigger, type, caseSensitive);
					}
				} else {
					result = (s == trigger) || (trigger != null && s != null && s.contains(trigger)); 
				}
				break;
	
			case STARTS_WITH:	
			case NOT_STARTS_WITH:	
				if (!caseSensitive && (trigger != null)) {
					regEx = fRegEx;
					if (regEx == null) {
						cacheRegEx(regEx = Pattern.compile("(?i)\\A" + Pattern.quote(trigger)), trigger, type, caseSensitive);
					}
				} else {
					result = (s == trigger) || (trigger != null) && (s != null) && s.startsWith(trigger); 
				}
				break;
	
			case ENDS_WITH:		
			case NOT_ENDS_WITH:	
				if (!caseSensitive && (trigger != null)) {
					regEx = fRegEx;
					if (regEx == null) {
						// "\Z" also accepts the text followed by a final line terminator, which
						// the case-sensitive endsWith does not.
						cacheRegEx(regEx = Pattern.compile("(?i)" + Pattern.quote(trigger) + "\\Z"), trigger, type, caseSensitive);
					}
				} else {
					result = (s == trigger) || (trigger != null) && (s != null) && s.endsWith(trigger); 
				}
				break;
				
			default:
				throw new IllegalStateException(); 
		}
		
		// A null string leaves regex-based results false, so their NOT_ types return true for
		// null.
		if ((regEx != null) && (s != null)) {
			Matcher m = regEx.matcher(s);
			result = m.find();
					
		}

		// Negated results that come out true also count toward the limit.
		if (type.isNot()) {
			result = !result;
		}
		
		// the count is incremented here, callers must not invoke incCount themselves
		if (result) {
			incCount();
		}
		return result;
	}

	private synchronized void cacheRegEx(Pattern regEx, String trigger, TransformerTriggerType type,
			boolean caseSensitive) {
		if ((fTrigger == trigger) && (fType == type) && (fCaseSensitive == caseSensitive)) {
			fRegEx = regEx;
		}
	}

	/**
	 * The builder requires a transformer id and a type up front. Defaults are case-sensitive, not
	 * on input, and DEFAULT_LIMIT.
	 */
	public static final class Builder {
		
		final String fTransformerId;
		final TransformerTriggerType fType;
		String fSymbol;
		boolean fOnInput;
		boolean fCaseSensitive = true;
		String fTrigger;
		int fLimit = DEFAULT_LIMIT;
		
		public static Builder create(String transformerId, TransformerTriggerType type) {
			if (transformerId == null) {
				throw new IllegalArgumentException("transformerId");
			}
			if (type == null) {
				throw new IllegalArgumentException("type");
			}
			return new Builder(transformerId, type);
		}
		
		private Builder(String transformerId, TransformerTriggerType type) {
			fTransformerId = transformerId;
			fType = type;
		}
		
		public Builder symbol(String symbol) {
			fSymbol = symbol;
			return this;
		}
		
		public Builder onInput(boolean onInput) {
			fOnInput = onInput;
			return this;
		}
		
		public Builder caseSensitive(boolean caseSensitive) {
			fCaseSensitive = caseSensitive;
			return this;
		}
		
		public Builder trigger(String trigger) {
			fTrigger = trigger;
			return this;
		}
		
		public Builder limit(int limit) {
			if (limit < 0) {
				throw new IllegalArgumentException("limit: " + limit);
			}
			fLimit = limit;
			return this;
		}
		
		public TransformerTrigger build() {
			return new TransformerTrigger(fTransformerId, fSymbol, fTrigger, fType, fOnInput, fCaseSensitive, fLimit);
		}
	}
}
