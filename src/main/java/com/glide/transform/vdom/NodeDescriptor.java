/*
 * An immutable location of one JSON node: the block where it begins and the block where it ends,
 * each with a character offset inside that block.
 */
package com.glide.transform.vdom;

public class NodeDescriptor {
    private final int fBeginBlockIndex;
    private final int fBeginOffset;
    private final int fEndBlockIndex;
    private final int fEndOffset;

    /**
     * compile and subdivideNode pass corpus block numbers, with offsets taken within those blocks.
     */
    public NodeDescriptor(int beginBlockIndex, int beginOffset, int endBlockIndex, int endOffset) {
        this.fBeginBlockIndex = beginBlockIndex;
        this.fBeginOffset = beginOffset;
        this.fEndBlockIndex = endBlockIndex;
        this.fEndOffset = endOffset;
    }

    public int getBeginBlockIndex() {
        return fBeginBlockIndex;
    }

    public int getBeginOffset() {
        return fBeginOffset;
    }

    public int getEndBlockIndex() {
        return fEndBlockIndex;
    }

    public int getEndOffset() {
        return fEndOffset;
    }

}
