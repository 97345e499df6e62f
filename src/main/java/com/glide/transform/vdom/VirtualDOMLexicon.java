/*
 * Holds the result of indexing one document: its name, transformer type, corpus path, block size,
 * creation time and a map from node path to NodeDescriptor. Lookups and the entry view read that
 * map directly, and clear empties it, which JsonVirtualDOM.discard relies on.
 */
package com.glide.transform.vdom;

import com.glide.transform.transformer.TransformerType;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

public class VirtualDOMLexicon {
    private final String fName;
    private final String fCorpusPath;
    private final String fVersion = "1.0.0";
    private final TransformerType fType;
    private final int fBlockSize;
    private final ZonedDateTime fDateCreated;
    /**
     * Stored by reference rather than copied, so clear and removals through the entry set also
     * change the map the caller passed in.
     */
    private final Map<String, NodeDescriptor> fNodeIndex;


    public VirtualDOMLexicon(String name, TransformerType type, Map<String, NodeDescriptor> nodeIndex,
                             String corpusPath, int blockSize) {
        this.fName = name;
        this.fType = type;
        this.fNodeIndex = nodeIndex;
        this.fCorpusPath = corpusPath;
        this.fBlockSize = blockSize;
        // Stamped with the current time and zone when the lexicon is built.
        this.fDateCreated = ZonedDateTime.now();
    }

    public String getName() {
        return fName;
    }

    public TransformerType getType() {
        return fType;
    }

    public String getCorpusPath() {
        return fCorpusPath;
    }

    public int getBlockSize() {
        return fBlockSize;
    }

    public String getVersion() {
        return fVersion;
    }

    public ZonedDateTime getDateCreated() {
        return fDateCreated;
    }

    public NodeDescriptor getNodeDescriptor(String key) {
        return fNodeIndex.get(key);
    }

    public Set<Map.Entry<String, NodeDescriptor>> nodeIndexEntrySet() {
        return fNodeIndex.entrySet();
    }

    void clear() {
        fNodeIndex.clear();
    }
}
