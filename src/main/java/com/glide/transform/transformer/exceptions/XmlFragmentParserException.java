/*
 * Unchecked exception carrying only a message, for failures while parsing XML fragments.
 */
package com.glide.transform.transformer.exceptions;

public class XmlFragmentParserException extends RuntimeException {
    public XmlFragmentParserException(String msg) {
        super(msg);
    }
}
