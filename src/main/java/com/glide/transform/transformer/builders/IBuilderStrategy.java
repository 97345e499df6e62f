package com.glide.transform.transformer.builders;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.Map;

/**
 * Builds a document from a strategy
 */
public interface IBuilderStrategy {
    /**
     *
     * @param paths map in the form of path, value pair
     * @return string representation of the document
     */
	public String buildDocument(Map<String, Object> paths) throws TransformerException;
}
