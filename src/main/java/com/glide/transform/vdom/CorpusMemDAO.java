/*
 * Appends every persisted block to one in-memory buffer and serves whole blocks and node ranges
 * from it. Each block index and offset becomes an absolute position: block index times block size
 * plus offset. These positions only line up when every block but the last has exactly the block
 * size.
 */
package com.glide.transform.vdom;

import java.io.IOException;

/** 
 * Keep corpus in memory
 */
public class CorpusMemDAO implements ICorpusDAO {
    
    private StringBuilder fData;            // stored blocks
    private final int fBlockSize;

    public CorpusMemDAO(int blockSize) {
        fBlockSize = blockSize;
        fData = new StringBuilder();
    }
    
    @Override
    public void persistBlock(CharSequence block) throws IOException {
        fData.append(block);
    }
    
    @Override
    public void retrieveBlock(StringBuilder json, int blockIndex) throws IOException {
        // Example: block size 4096 and index 2 read 8192 up to 12288. The end is clipped at the
        // buffer length, so a short last block returns only what exists.
        int offset = blockIndex * fBlockSize;
        int end = Math.min(offset + fBlockSize, fData.length());
        json.append(fData.subSequence(offset, end));
    }

    @Override
    public void retrievePartialNode(StringBuilder json, NodeDescriptor nodeDescriptor) throws IOException {
        if(null == nodeDescriptor)
            return;
        int beginBlockIndex = nodeDescriptor.getBeginBlockIndex();
        int offset = beginBlockIndex * fBlockSize + nodeDescriptor.getBeginOffset();
        // Only the rest of the begin block is read, from the begin offset to that block's end.
        int end = (beginBlockIndex + 1) * fBlockSize; 
        end = Math.min(end, fData.length());
        json.append(fData.subSequence(offset, end));
    }
    
    @Override
    public void retrieveNode(StringBuilder json, NodeDescriptor nodeDescriptor) throws IOException {
        if(null == nodeDescriptor)
            return;
        int offset = nodeDescriptor.getBeginBlockIndex() * fBlockSize + nodeDescriptor.getBeginOffset();
        // The end offset is exclusive. Example: size 4096, begin block 0 offset 10, end block 1
        // offset 5 reads characters 10 up to 4101.
        int end = nodeDescriptor.getEndBlockIndex() * fBlockSize + nodeDescriptor.getEndOffset(); 
        end = Math.min(end, fData.length());
        json.append(fData.subSequence(offset, end));
    }
}
