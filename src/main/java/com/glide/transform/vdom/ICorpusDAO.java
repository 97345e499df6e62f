/*
 * Stores a corpus as numbered blocks and reads whole blocks or node ranges back, appending the
 * characters to a caller's builder.
 */
package com.glide.transform.vdom;

import java.io.IOException;

public interface ICorpusDAO {

    /** 
     * Note: id increment
     * @param block
     * @throws IOException
     */
    void persistBlock(CharSequence block) throws IOException;
    

    // retrieve functions
    void retrieveBlock(StringBuilder json, int blockIndex) throws IOException;
    
    /**
     * Both implementations read from the begin offset only to the end of the begin block.
     */
    void retrievePartialNode(StringBuilder json, NodeDescriptor nodeDescriptor) throws IOException;
    
    void retrieveNode(StringBuilder json, NodeDescriptor nodeDescriptor) throws IOException;
}
