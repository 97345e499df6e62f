/*
 * Declares compiling JSON into a virtual DOM lexicon, for the whole document or for a given path,
 * and discarding what was compiled.
 */
package com.glide.transform.vdom;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.IOException;

public interface IVirtualDOM {

    /**
     * Analyzes JSON and generates VDOM
     */
    VirtualDOMLexicon compile() throws TransformerException, IOException;

    /**
     * using given path
     */
    VirtualDOMLexicon compile(String path) throws TransformerException, IOException;
    
    void discard() throws IOException;
}
