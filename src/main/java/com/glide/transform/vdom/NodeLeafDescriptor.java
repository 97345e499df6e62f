/*
 * Adds to NodeDescriptor a leaf flag that starts false and can only be set, never cleared.
 */
package com.glide.transform.vdom;

public class NodeLeafDescriptor extends NodeDescriptor {
    private boolean fIsLeaf = false;

    public NodeLeafDescriptor(int beginBlockIndex, int beginOffset, int endBlockIndex, int endOffset) {
        super(beginBlockIndex, beginOffset, endBlockIndex, endOffset);
    }

    public void setLeaf() {
        fIsLeaf = true;
    }

    public boolean isLeaf() {
        return fIsLeaf;
    }
}
