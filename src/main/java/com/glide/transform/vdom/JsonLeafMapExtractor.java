package com.glide.transform.vdom;

import com.glide.transform.transformer.CharsStreamReader;
import com.glide.transform.transformer.JsonStreamParser;
import com.glide.transform.transformer.exceptions.InvalidStructureException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/*
 * <p>Extracts leaf data from a JSON stream. 
 * <p>Does not require to read the whole stream in order to return one or more 
 * map leaf values.</p>
*/
public class JsonLeafMapExtractor implements ILeafMapExtractor {

    public static final int DEFAULT_BLOCK_SIZE = 4096;
    /** Minimum read storage block size */
    public static final int MIN_BLOCK_SIZE = 2048;
    
    private final CharsStreamReader fStreamReader;
    /** see {@link JsonLeafMapExtractor#DEFAULT_BLOCK_SIZE} */
    private final int fBlockSize;
    private final Charset fCharset;
    
    /** All committed blocks are copied here; */
    private ICorpusDAO fCorpusDAO;

    /** Single block string document */
    private CharSequence fDocument;    
    
    public JsonLeafMapExtractor(ReadableByteChannel byteChannel) {
        this(byteChannel, null, DEFAULT_BLOCK_SIZE); 
    }
    
    public JsonLeafMapExtractor(ReadableByteChannel byteChannel, int blockSize) {
        this(byteChannel, null, blockSize);
    }
    
    public JsonLeafMapExtractor(ReadableByteChannel byteChannel, Charset charset, int blockSize) {
        
        // Requested sizes below the minimum are raised, e.g. 1000 becomes 2048.
        fBlockSize = Math.max(MIN_BLOCK_SIZE, blockSize);
        // A null charset means UTF-8.
        fCharset = (null == charset ? StandardCharsets.UTF_8 : charset);
        
        fStreamReader = new CharsStreamReader(byteChannel, fBlockSize, fCharset);
        
        // Every block read is also persisted here, so nodes can be re-read by block and offset
        // after the stream has moved past them.
        fCorpusDAO = new CorpusMemDAO(fBlockSize);
    }
    
    /**
     * Does not do any chunking as it operates in memory
     * 
     * @param document
     */
    public JsonLeafMapExtractor(CharSequence document){

        fBlockSize = DEFAULT_BLOCK_SIZE;
        fCharset = null;

        fStreamReader = null;
        
        // The whole document becomes block 0. Indices past fBlockSize in block 0 are later split
        // into block and offset.
        fCorpusDAO = new CorpusMemDAO(fBlockSize);
        
        fDocument = document;
    }

    @Override
    public Map<String, Object> extract() throws TransformerException, IOException {
        return this.extract(null);
    }

    @Override
    public Map<String, Object> extract(String path) throws TransformerException, IOException {

        // get the first block
        StringBuilder json = new StringBuilder(fBlockSize);
        // With no input at all the result is null, not an empty map.
        if(fillBuffer(json) == -1)
            return null;
        
        // Without a path, every top-level child is taken.
        if(StringUtil.nil(path))
            path = "$.*";
        
        JsonStreamParser jsonParser = new JsonStreamParser();
        String[] fullPath = path.split("\\.");
        // The root token is dropped: "$.a.b" gives ["a", "b"].
        String[] pathTokens = Arrays.copyOfRange(fullPath, 1, fullPath.length);

        int currentIndex = -1;      // temp for the index
        int blockIndex = 0;         // temp for the block number 
        int beginBlock = 0;

        // could be several blocks? Yes, very likely
        // skip fluff
        while (currentIndex < 0 && !jsonParser.isDone()){
            currentIndex = jsonParser.findPathValue(json, 0, pathTokens);
            if(currentIndex < 0){
                // The buffer holds only the current block, so parser indices are relative to that
                // block.
                json.setLength(0);
                blockIndex++;
                beginBlock = blockIndex;
                if(fillBuffer(json) == -1)
                    return null;
            }
        }
        
        // populate index with interesting fellas        
        Map<String, NodeLeafDescriptor> nodeIndex = new HashMap<>();

        int endIndex, endBlock;
        int beginIndex;
        JsonStreamParser.ObjectIterator objectIterator = jsonParser.getObjectIterator();
        while (!jsonParser.isDone()) {
            // read object
            endIndex = objectIterator.nextChild(json, currentIndex); 
            // A negative end means the current block ran out before the child ended.
            if(endIndex >= 0){
                endBlock = blockIndex;
                // it ends in this block
                beginIndex = objectIterator.getChildStartIndex();
                if(beginIndex < 0)
                    // start of the node is missing; skip it
                    continue;

                // update current
                currentIndex = endIndex;
                
                // adjust indices relative to current block
                if(0 == beginBlock && beginIndex >= fBlockSize){
                    beginBlock = beginIndex / fBlockSize;
                    beginIndex = beginIndex % fBlockSize;
                }
                if(0 == endBlock && endIndex >= fBlockSize){
                    endBlock = endIndex / fBlockSize;
                    endIndex = endIndex % fBlockSize;
                }
                
                NodeLeafDescriptor nodeLeafDescriptor = new NodeLeafDescriptor(
                        beginBlock, beginIndex, endBlock, endIndex);
                // By default the next child starts in the current block.
                beginBlock = blockIndex;
                String objectPath = assemblePath(jsonParser.getPath());
                nodeIndex.put(objectPath, nodeLeafDescriptor);
            } else {
                // one or more times through here
                json.setLength(0);
                currentIndex = 0;
                blockIndex++;
                // see if any node description is beginning here
                int parserState = jsonParser.getState();
                int stateStackPointer = jsonParser.getStateStackPointer();
                // For these parser states at stack depth 0 or 1, the next child begins in the
                // newly read block.
                if((11 == parserState || 
                5 == parserState ||
                6 == parserState ||
                3 == parserState ||
                4 == parserState ||
                1 == parserState) &&
                0 == stateStackPointer
                
                ||
                
                (8 == parserState ||
                9 == parserState ||
                10 == parserState ||
                11 == parserState) &&
                1 == stateStackPointer)
                
                    beginBlock = blockIndex; 

                // if true, we are done with parser 
                if(jsonParser.isDone())
                    break;
                // get next block
                if(fillBuffer(json) == -1)
                    break;
                // continue
            }
        }
        
        // break nodes down to leaves
        Map<String, NodeLeafDescriptor> resultNodeIndex = subdivide(nodeIndex);
        
        // process
        StringBuilder value = new StringBuilder();
        // Numeric path segments become six-digit prefixes, so "$.[2]" ("000002$.[2]") sorts before
        // "$.[10]" ("000010$.[10]"). The full path is appended, so distinct paths never compare
        // equal.
        SortedMap<String, Object> leafIndex = 
                new TreeMap<String, Object>(new Comparator<String>(){
                    // sort on numbers first, then alpha
                    @Override
                    public int compare(String s1, String s2) {
                        return prependNumeric(s1).compareTo(prependNumeric(s2));
                    }}
                );
        for(Map.Entry<String, NodeLeafDescriptor> e : resultNodeIndex.entrySet()){
            // Only leaves are read back from the corpus. Container nodes are left out of the
            // result.
            if(e.getValue().isLeaf()){
                fCorpusDAO.retrieveNode(value, e.getValue());
                leafIndex.put(e.getKey(), value.toString());
                value.setLength(0);
            }
        }
        
        return leafIndex;
    }
    
    /**
     * 
     * @param parentPath Parent path
     * @param parentNodeLeafDescriptor Parent node to replicate
     * @return Refreshed map of all nodes in the parent node
     * @throws IOException
     */
    private Map<String, NodeLeafDescriptor> subdivideNode(String parentPath, NodeLeafDescriptor parentNodeLeafDescriptor) throws TransformerException, IOException  {
        
        // suck in the parent; larger, but not a problem at this iteration
        StringBuilder json = new StringBuilder();
        // Only the rest of the parent's begin block is loaded here. Further blocks are fetched as
        // the parser needs them.
        fCorpusDAO.retrievePartialNode(json, parentNodeLeafDescriptor);
        int baseBlockIndex = parentNodeLeafDescriptor.getBeginBlockIndex();
        
        // get the data adjusted to the size of the parent

        JsonStreamParser jsonParser = new JsonStreamParser();
        // "*" matches every child of the parent.
        String[] pathTokens = new String[]{"*"};

        int currentIndex = -1;      // temp for the index
        int blockIndex = 0;         // temp for the block number 
        int beginBlock = 0;

        while (currentIndex < 0 && !jsonParser.isDone()){
            currentIndex = jsonParser.findPathValue(json, 0, pathTokens);
            if(currentIndex < 0){
                json.setLength(0);
                blockIndex++;
                beginBlock = blockIndex;
                // Block numbers here are relative to the parent's begin block.
                fCorpusDAO.retrieveBlock(json, baseBlockIndex + blockIndex);
            }
        }
        
        // In the first buffer, indices are relative to the parent's begin offset and are shifted
        // back. Example: offset 4000 and child index 150 give 4150, which is block +1, offset 54
        // for size 4096.
        int beginOffset = parentNodeLeafDescriptor.getBeginOffset();
        
        // populate index with interesting fellas        
        Map<String, NodeLeafDescriptor> nodeIndex = new HashMap<>();

        int endIndex, endBlock;
        int beginIndex;
        JsonStreamParser.ObjectIterator objectIterator = jsonParser.getObjectIterator();
        while (!jsonParser.isDone()) {
            // read object
            endIndex = objectIterator.nextChild(json, currentIndex); 
            if(endIndex >= 0){
                endBlock = blockIndex;
                // it ends in this block
                beginIndex = objectIterator.getChildStartIndex();
                if(beginIndex < 0)
                    // start of the node is missing; skip it
                    continue;

                // update current
                currentIndex = endIndex;
                
                // adjust indices relative to current block
                if(0 == beginBlock){
                    beginIndex += beginOffset;
                    if(beginIndex >= fBlockSize){
                        beginIndex -= fBlockSize;
                        beginBlock++;
                    }
                }
                if(0 == endBlock){
                    endIndex += beginOffset;
                    if(endIndex >= fBlockSize){
                        endIndex -= fBlockSize;
                        endBlock++;
                    }
                }
                
                // Stored descriptors use absolute block numbers.
                NodeLeafDescriptor nodeLeafDescriptor = new NodeLeafDescriptor(
                        beginBlock + baseBlockIndex, 
                        beginIndex, 
                        endBlock + baseBlockIndex, 
                        endIndex);
                beginBlock = blockIndex;
                String objectPath = assemblePath(parentPath, jsonParser.getPath());
                nodeIndex.put(objectPath, nodeLeafDescriptor);
            } else {
                // one or more times through here
                json.setLength(0);
                currentIndex = 0;
                blockIndex++;
                // see if any node description is beginning here
                int parserState = jsonParser.getState();
                int stateStackPointer = jsonParser.getStateStackPointer();
                if((11 == parserState || 
                5 == parserState ||
                6 == parserState ||
                3 == parserState ||
                4 == parserState ||
                1 == parserState) &&
                0 == stateStackPointer
                
                ||
                
                (8 == parserState ||
                9 == parserState ||
                10 == parserState ||
                11 == parserState) &&
                1 == stateStackPointer)
                
                    beginBlock = blockIndex; 

                // if true, we are done with parser 
                if(jsonParser.isDone())
                    break;
                // get next block
                fCorpusDAO.retrieveBlock(json, baseBlockIndex + blockIndex);
                // continue
            }
        }        

        // Recurses until every node is either a leaf or has been expanded.
        return subdivide(nodeIndex);
    }
    
    private Map<String, NodeLeafDescriptor> subdivide(Map<String, NodeLeafDescriptor> nodeIndex) throws TransformerException, IOException {
        
        Map<String, NodeLeafDescriptor> resultNodeIndex = new HashMap<>();
        resultNodeIndex.putAll(nodeIndex);
        for(Map.Entry<String, NodeLeafDescriptor> e : nodeIndex.entrySet()){
            Map<String, NodeLeafDescriptor> subNodeIndex;
            // When the value is not an object or array, subdivideNode throws
            // InvalidStructureException and the node is marked as a leaf.
            try{
                subNodeIndex = 
                        subdivideNode(e.getKey(), e.getValue());
            }catch(InvalidStructureException ex){
                // not an object or array: this is a leaf
                e.getValue().setLeaf();
                continue;
            }
            // Child paths are added next to the parent's entry, which stays in the map.
            resultNodeIndex.putAll(subNodeIndex);
        }
        
        return resultNodeIndex;
    }
    
    private String assemblePath(String[] pathTokens) {
        return assemblePath("$", pathTokens);
    }
    /**
     * 
     * @param parentPath Root of the path to use
     * @param pathTokens List of keys for the path, without root or all terminator
     * @return
     */
    private String assemblePath(String parentPath, String[] pathTokens) {
        StringBuilder path = new StringBuilder();
        path.append(parentPath);
        // "*" tokens are dropped. Example: parent "$.a" with tokens ["*", "b"] gives "$.a.b".
        for(int i = 0; i < pathTokens.length; i++) {
            // skip all spec elements; they are good for iteration, but not instantiation
            if(!"*".equals(pathTokens[i]))
                path.append(".").append(pathTokens[i]);
        }
        return path.toString();
    }
    

    private String prependNumeric(String string) {
        String[] tokens = string.split("\\.");
        StringBuilder numeric = new StringBuilder();
        for(String s : tokens) {
            // adjust array elements syntax
            s = s.replaceAll("\\[(\\d+)\\]", "$1");

            // assemble for numeric sorting
            if (StringUtils.isNumeric(s))
                numeric.append(String.format("%06d", new BigInteger(s)));
        }
        return numeric.append(string).toString();
    }
    
    /**
     * Internal use
     * 
     * @param json
     * @throws TransformerException
     * @throws IOException
     */
    private int fillBuffer(StringBuilder json) throws TransformerException, IOException {
        
        // this is for memory-based one-time deal
        if(null == fStreamReader) {
           // The document is delivered once and then cleared, so the next call returns -1.
           if(null != fDocument){
               fCorpusDAO.persistBlock(fDocument);
               json.append(fDocument);
               fDocument = null;
               return json.length();
           }
           return -1;
        }
        
        // this is for streaming one
            CharsStreamReader.CharsResult result = fStreamReader.read();
            if(result.getStatus() == -1)
                return -1;
            
            // Each block is persisted before it is returned, so corpus block i matches the i-th
            // buffer read.
            fCorpusDAO.persistBlock(result.getCharsRead());
            json.append(result.getCharsRead());
            // The reader status is returned, and callers treat only -1 as the end of input.
            return result.getStatus();
    }
    
}
