/*
 * Builds a path-keyed index of where JSON nodes lie in a character stream that is read in
 * fixed-size blocks, and persists each block to a corpus as it is read. compile skips blocks until
 * the parser reaches the requested path. It then walks that value's children, recording for each
 * one a NodeDescriptor with its begin and end blocks and the offsets inside them. Nodes spanning
 * more than two blocks are read back from the corpus, and their children are indexed too,
 * recursively, under the parent's path. The result is wrapped in a VirtualDOMLexicon, which
 * discard later empties before discarding the corpus.
 */
package com.glide.transform.vdom;

import com.glide.transform.transformer.CharsStreamReader;
import com.glide.transform.transformer.JsonStreamParser;
import com.glide.transform.transformer.TransformerType;
import com.glide.transform.transformer.exceptions.InvalidStructureException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JsonVirtualDOM implements IVirtualDOM {

    public static final int DEFAULT_BLOCK_SIZE = 4096;
    public static final int MIN_BLOCK_SIZE = 2048;

    /**
     * Reads the channel one block of decoded characters at a time; fillBuffer is the only method
     * that reads from it.
     */
    private final CharsStreamReader fStreamReader;
    private final int fBlockSize;
    private final Charset fCharset;
    private final String fName;
    /**
     * Receives every block that fillBuffer reads, and subdivideNode reads nodes and blocks back
     * from it by block index.
     */
    private CorpusDAO fCorpusDAO;
    /**
     * Set only by a compile that reaches the end, so discard can empty its node index; it stays
     * null if compile returned null.
     */
    private VirtualDOMLexicon fLexicon;


    /**
     * Passes a null charset on, so the stream is decoded as UTF-8.
     */
    public JsonVirtualDOM(String name, ReadableByteChannel byteChannel, String vdomPath, int blockSize) {
        this(name, byteChannel, vdomPath, null, blockSize);
    }

    public JsonVirtualDOM(String name, ReadableByteChannel byteChannel, String vdomPath, Charset charset) {
        this(name, byteChannel, vdomPath, charset, DEFAULT_BLOCK_SIZE);
    }

    /**
     * The block size is raised to at least MIN_BLOCK_SIZE, so 1000 becomes 2048 while 8192 is
     * kept. The same size goes to the reader and the corpus, and subdivideNode wraps offsets with
     * it.
     */
    public JsonVirtualDOM(String name, ReadableByteChannel byteChannel, String vdomPath, Charset charset, int blockSize) {
        // ensure the smallest supported is MIN_BLOCK_SIZE
        fBlockSize = Math.max(MIN_BLOCK_SIZE, blockSize);
        fCharset = null == charset ? StandardCharsets.UTF_8 : charset;
        fStreamReader = new CharsStreamReader(byteChannel, fBlockSize, fCharset);
        fCorpusDAO = new CorpusDAO(fBlockSize, vdomPath, name);
        fName = name;
    }

    @Override
    public VirtualDOMLexicon compile() throws TransformerException, IOException {
        return compile(null);
    }

    @Override
    public VirtualDOMLexicon compile(String path) throws TransformerException, IOException {

        // json only ever holds the current block, because it is cleared before each refill, so
        // every index the parser returns is an offset within block blockIndex.
        StringBuilder json = new StringBuilder(fBlockSize);
        if (fillBuffer(json) == -1) {
            // empty stream
            return null;
        }

        if (StringUtil.nil(path)) {
            path = "$.*";
        }

        JsonStreamParser jsonParser = new JsonStreamParser();
        // The leading root token is dropped, so "$.store.book" gives the tokens store and book,
        // and the default "$.*" gives a single wildcard.
        String[] fullPath = path.split("\\.");
        String[] pathTokens = Arrays.copyOfRange(fullPath, 1, fullPath.length);

        // blockIndex counts blocks read after the first, in the order fillBuffer persisted them;
        // beginBlock is the block where the next child is taken to start.
        int currentIndex = -1;
        int blockIndex = 0;
        int beginBlock = 0;
        // Phase one feeds the same parser instance each block in turn until it reports where the
        // value at the path starts, dropping the blocks before it.
        while (currentIndex < 0 && !jsonParser.isDone()) {
            currentIndex = jsonParser.findPathValue(json, 0, pathTokens);
            if (currentIndex < 0) {
                json.setLength(0);
                blockIndex++;
                beginBlock = blockIndex;
                if (fillBuffer(json) == -1) {
                    return null;
                }
            }
        }

        Map<String, NodeDescriptor> nodeIndex = new HashMap<String, NodeDescriptor>();
        JsonStreamParser.ObjectIterator objectIterator = jsonParser.getObjectIterator();
        int endIndex;
        int beginIndex;
        int endBlock;
        // Phase two: a child that is found always ends in the current block, while its start may
        // lie in the earlier block held in beginBlock.
        while (!jsonParser.isDone()) {
            // A negative result means the current block ran out before another child ended, so the
            // else branch loads the next block.
            endIndex = objectIterator.nextChild(json, currentIndex);

            if (endIndex >= 0) { // found node
                endBlock = blockIndex;
                beginIndex = objectIterator.getChildStartIndex();
                if (beginIndex < 0) {
                    // no valid start index for this child; skip it
                    continue;
                }

                NodeDescriptor nodeDescriptor =
                        new NodeDescriptor(beginBlock, beginIndex, endBlock, endIndex);
                // The next child cannot start before the block where this one ended.
                beginBlock = blockIndex;
                currentIndex = endIndex;
                String objectPath = assemblePath(jsonParser.getPath());
                // An existing path is overwritten, so when paths repeat only the last descriptor
                // is kept.
                nodeIndex.put(objectPath, nodeDescriptor);

            } else {
                json.setLength(0);
                // Scanning of the new block starts from its first character.
                currentIndex = 0;
                blockIndex++;

                // check if it's in the middle of the node
                int parserState = jsonParser.getState();
                int stateStackPointer = jsonParser.getStateStackPointer();
                // Only for these parser states at stack depth 0 or 1 does the pending start move
                // to the new block; otherwise beginBlock keeps the earlier block.
                if (
                        (
                                (parserState == 11) ||
                                        (parserState == 5) ||
                                        (parserState == 6) ||
                                        (parserState == 3) ||
                                        (parserState == 4) ||
                                        (parserState == 1)
                        ) && (stateStackPointer == 0) ||
                                (
                                        (parserState == 8) ||
                                                (parserState == 9) ||
                                                (parserState == 10) ||
                                                (parserState == 11)
                                ) && (stateStackPointer == 1)
                ) {
                    beginBlock = blockIndex;
                }

                if (jsonParser.isDone()) {
                    break;
                }
                // A stream that ends early stops the walk but keeps the nodes found so far.
                if (fillBuffer(json) == -1) {
                    // no more data in the stream
                    break;
                }

            }
        }


        // Large nodes are split further before the index is handed to the lexicon.
        Map<String, NodeDescriptor> resultNodeIndex = adaptiveSubdivide(nodeIndex);
        VirtualDOMLexicon vdomLexicon =
                new VirtualDOMLexicon(fName, TransformerType.JSON, resultNodeIndex, fCorpusDAO.getCorpusPath(), fBlockSize);
        fLexicon = vdomLexicon;
        return vdomLexicon;
    }

    @Override
    public void discard() throws IOException {
        if (fLexicon != null) {
            fLexicon.clear();
        }
        fCorpusDAO.discardCorpus();
    }

    /**
     * Re-parses one stored node and indexes its children under parentPath, using corpus block
     * numbers. Chunk 0 is whatever retrievePartialNode returns, and each later chunk is the whole
     * stored block at baseBlockIndex + blockIndex.
     */
    private Map<String, NodeDescriptor> subdivideNode
            (String parentPath, NodeDescriptor parentNodeDescriptor) throws TransformerException, IOException {
        StringBuilder json = new StringBuilder();
        fCorpusDAO.retrievePartialNode(json, parentNodeDescriptor);

        int baseBlockIndex = parentNodeDescriptor.getBeginBlockIndex();

        JsonStreamParser jsonParser = new JsonStreamParser();
        String[] pathTokens = {"*"};

        int currentIndex = -1;
        int blockIndex = 0;
        int beginBlock = 0;
        while (currentIndex < 0 && !jsonParser.isDone()) {
            currentIndex = jsonParser.findPathValue(json, 0, pathTokens);
            if (currentIndex < 0) {
                json.setLength(0);
                blockIndex++;
                beginBlock = blockIndex;
                fCorpusDAO.retrieveBlock(json, baseBlockIndex + blockIndex);
            }
        }

        int beginOffset = parentNodeDescriptor.getBeginOffset();
        Map<String, NodeDescriptor> nodeIndex = new HashMap<String, NodeDescriptor>();
        JsonStreamParser.ObjectIterator objectIterator = jsonParser.getObjectIterator();
        int endIndex;
        int beginIndex;
        int endBlock;
        while (!jsonParser.isDone()) {
            endIndex = objectIterator.nextChild(json, currentIndex);

            if (endIndex >= 0) { // found node
                endBlock = blockIndex;
                beginIndex = objectIterator.getChildStartIndex();
                if (beginIndex < 0) {
                    // no valid start index for this child; skip it
                    continue;
                }

                currentIndex = endIndex;
                // rebase the node index within the parent node
                if (0 == beginBlock) {
                    beginIndex += beginOffset;
                    if (beginIndex >= fBlockSize) {
                        beginIndex -= fBlockSize;
                        beginBlock += 1;
                    }
                }

                if (0 == endBlock) {
                    endIndex += beginOffset;
                    if (endIndex >= fBlockSize) {
                        endIndex -= fBlockSize;
                        endBlock += 1;
                    }
                }

                NodeDescriptor nodeDescriptor =
                        new NodeDescriptor(beginBlock + baseBlockIndex, beginIndex, endBlock + baseBlockIndex, endIndex);
                beginBlock = blockIndex;
                String objectPath = assemblePath(parentPath, jsonParser.getPath());
                nodeIndex.put(objectPath, nodeDescriptor);
            } else {
                json.setLength(0);
                currentIndex = 0;
                blockIndex++;

                // check if it's in the middle of the node
                int parserState = jsonParser.getState();
                int stateStackPointer = jsonParser.getStateStackPointer();
                if (
                        (
                                (parserState == 11) ||
                                        (parserState == 5) ||
                                        (parserState == 6) ||
                                        (parserState == 3) ||
                                        (parserState == 4) ||
                                        (parserState == 1)
                        ) && (stateStackPointer == 0) ||
                                (
                                        (parserState == 8) ||
                                                (parserState == 9) ||
                                                (parserState == 10) ||
                                                (parserState == 11)
                                ) && (stateStackPointer == 1)
                ) {
                    beginBlock = blockIndex;
                }
                if (jsonParser.isDone()) {
                    break;
                }
                fCorpusDAO.retrieveBlock(json, baseBlockIndex + blockIndex);
            }
        }

        // Recursing lets children that still span more than two blocks be split in turn.
        return adaptiveSubdivide(nodeIndex);
    }

    /**
     * Returns the given entries plus the child entries of every node whose end block is more than
     * one past its begin block, so blocks 3 to 5 are split and blocks 3 to 4 are not. A node that
     * raises InvalidStructureException is kept whole, and child keys overwrite equal keys.
     */
    private Map<String, NodeDescriptor>
    adaptiveSubdivide(Map<String, NodeDescriptor> nodeIndex) throws TransformerException, IOException {
        Map<String, NodeDescriptor> subNodeIndex;
        Map<String, NodeDescriptor> resultNodeIndex = new HashMap<>();
        resultNodeIndex.putAll(nodeIndex);

        for (Map.Entry<String, NodeDescriptor> e : nodeIndex.entrySet()) {
            if ((e.getValue().getEndBlockIndex() > (e.getValue().getBeginBlockIndex() + 1))) {
                // need to subdivide
                try {
                    subNodeIndex = subdivideNode(e.getKey(), e.getValue());
                } catch (InvalidStructureException ex) {
                    // was unable to partition node identified by e.getKey()
                    continue;
                }
                resultNodeIndex.putAll(subNodeIndex);
            }
        }

        return resultNodeIndex;
    }

    private String assemblePath(String[] pathTokens) {
        return assemblePath("$", pathTokens);
    }

    /**
     * Appends each token after a dot and skips wildcards, so "$.a" with the tokens "*" and "b"
     * gives "$.a.b", and all-wildcard tokens give just the parent path.
     */
    private String assemblePath(String parentPath, String[] pathTokens) {
        StringBuilder path = new StringBuilder();
        path.append(parentPath);
        for (int i = 0; i < pathTokens.length; i++) {
            if (!"*".equals(pathTokens[i])) {
                path.append(".").append(pathTokens[i]);
            }
        }
        return path.toString();
    }


    /**
     * Persists the block before appending it, so the stored blocks follow the same order as
     * blockIndex. Returns -1 at end of stream without persisting anything, and otherwise returns
     * the reader's status.
     */
    private int fillBuffer(StringBuilder json) throws TransformerException, IOException {
        CharsStreamReader.CharsResult result = fStreamReader.read();
        if (result.getStatus() == -1) {
            return -1;
        }
        fCorpusDAO.persistBlock(result.getCharsRead());
        json.append(result.getCharsRead());
        return result.getStatus();
    }

}
