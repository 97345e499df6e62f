package com.glide.transform.vdom;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.IOException;
import java.util.Map;

/**
 * <p>Used for reading Map structure leaves.</p>
 */
public interface ILeafMapExtractor {

    /**
     * Produces a Map of leaf values keyed by path. Operates on the top level
     * of the JSON document.
     * This is equivalent to calling {@link ILeafMapExtractor#extract(String)} with null.
     */
    public Map<String, Object> extract() throws TransformerException, IOException;
    
    /**
     * Operates on the data filtered for the given path 
     * or everything, if null.
     * 
     * @param path
     */
    public Map<String, Object> extract(String path) throws TransformerException, IOException;
}
