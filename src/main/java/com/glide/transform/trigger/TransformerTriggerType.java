package com.glide.transform.trigger;

/**
 * Each positive type is followed by its negated twin, with fNot true. evaluate handles both
 * members of a pair in one case and inverts the result afterwards.
 */
public enum TransformerTriggerType {

	REGEX_ANY_MATCH(false),			// RegEx match anywhere in the string
	REGEX_NOT_ANY_MATCH(true),		// RegEx not match anywhere in the string
	REGEX_FULL_MATCH(false),		// RegEx match with anchor, i.e match the full string
	REGEX_NOT_FULL_MATCH(true),		// RegEx not match with anchor, i.e match the full string 
	EXISTS(false),					// if (string != null)
	NOT_EXISTS(true),				// if (string == null)
	EQUALS(false),					// if (string.equals(trigger))
	NOT_EQUALS(true),				// if (!string.equals(trigger))
	CONTAINS(false),				// if (string.contains(trigger))
	NOT_CONTAINS(true),				// if (!string.contains(trigger))
	STARTS_WITH(false),				// if (string.startsWith(trigger))
	NOT_STARTS_WITH(true),			// if (!string.startsWith(trigger))
	ENDS_WITH(false),				// if (string.endsWith(trigger))
	NOT_ENDS_WITH(true),			// if (!string.endsWith(trigger))

	;
	
	private final boolean fNot;
	
	private TransformerTriggerType(boolean not) {
		fNot = not;
	}
	
	public boolean isNot() {
		return fNot;
	}
}
