/*
 * Exception for a wildcard rule that cannot be applied; the rule's symbol and source path are
 * appended to the given text.
 */
package com.glide.transform.transformer.exceptions;

import com.glide.transform.transformer.TransformerRule;

public class InvalidWildCardRuleException extends TransformerException {
	private static final long serialVersionUID = 1L;

	public InvalidWildCardRuleException(String msg, TransformerRule rule) {
		super(msg + " for symbol: " + rule.getSymbol() + ", source path: " + rule.getPath()); 
	}
}
