package com.glide.transform.vdom;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/*
 * Permanent corpus storage; saved as series of files named <vdom_name>/<index>.blk
*/
public class CorpusDAO implements ICorpusDAO {

    /** System dependent path separator */
    private static final String fFileSeparator = FileSystems.getDefault().getSeparator();
    
    /**
     * The block size the corpus was written with. Blocks are read back whole and addressed by
     * index and character offset.
     */
    private final int fBlockSize;
    /** Where the corpus blocks should be stored, relative or absolute. A directory will be created with vdom's name */
    private final String fCorpusPath;
        
    /**
     * Index of the block the next persistBlock call writes. The first block is 000000.blk.
     */
    private int fBlockIndex = 0;
    
    /** 
     * Creates a disk-based DAO, using location and file names specified.
     * 
     * @param lexicon
     */
    public CorpusDAO(VirtualDOMLexicon lexicon) {
        // The lexicon's corpus path is used as the full block directory, and no directories are
        // created.
        this(lexicon.getBlockSize(), lexicon.getCorpusPath());
    }
    
    /**
     * Creates a disk-based DAO
     * No bounds checking is being performed.
     * 
     * @param blockSize size of a storage block
     * @param corpusPath location of the corpus storage 
     * @param vdomName name of VDOM used for naming corpus files
     */
    public CorpusDAO(int blockSize, String corpusPath, String vdomName) {
        
        fBlockSize = blockSize;
        
        StringBuilder sb = new StringBuilder(corpusPath);
        if(!corpusPath.endsWith(fFileSeparator))
            sb.append(fFileSeparator);
        
        File corpusDir = new File( sb.toString() );
        // mkdir creates only the last path level, and its result is ignored, so an existing
        // directory is accepted.
        corpusDir.mkdir();
        
        // Example: corpusPath "data", vdomName "v1" on Unix gives "data/v1/". The trailing
        // separator lets block names be appended directly.
        fCorpusPath = sb.append(vdomName).append(fFileSeparator).toString();
        
        corpusDir = new File(fCorpusPath);
        corpusDir.mkdir();
    }
    
    /**
     * Private constructor. Used when retrieving existing data: 
     * no need to create directories
     * 
     * @param blockSize
     * @param corpusPath
     */
    private CorpusDAO(int blockSize, String corpusPath) {
        
        fBlockSize = blockSize;        
        
        StringBuilder sb = new StringBuilder(corpusPath);
        if(!corpusPath.endsWith(fFileSeparator))
            sb.append(fFileSeparator);        
        fCorpusPath = sb.toString();
    }
    
    /**
     * Allows 3rd parties to consume corpus data
     * 
     * @return full path to the persistence corpus location, proxy for vdom ID
     */
    public String getCorpusPath() {
        return fCorpusPath;
    }
    
    @Override
    public void persistBlock(CharSequence block) throws IOException {
        
        // The file name is taken before the increment, so blocks are numbered 0, 1, 2 in the order
        // they are persisted.
        Path path = Paths.get(fCorpusPath + blockId());
        fBlockIndex++;  // id is for the next block
        
        // Creates the file or truncates an existing one, and writes UTF-8, the same charset the
        // retrieve methods decode with.
        try(BufferedWriter writer = Files.newBufferedWriter(path);){
            writer.write(block.toString());
        }     
    }
    
    @Override
    public void retrieveBlock(StringBuilder json, int blockIndex) throws IOException {
        json.append(readBlock(blockIndex));
    }
    
    @Override
    public void retrievePartialNode(StringBuilder json, NodeDescriptor nodeDescriptor) 
            throws IOException {
        // From beginOffset to the end of the begin block.
        String block = readBlock(nodeDescriptor.getBeginBlockIndex());
        json.append(block, nodeDescriptor.getBeginOffset(), block.length());
    }
    
    @Override
    public void retrieveNode(StringBuilder json, NodeDescriptor nodeDescriptor) 
            throws IOException {
        
        // A null descriptor appends nothing.
        if(null == nodeDescriptor)
            return;
        
        String block = readBlock(nodeDescriptor.getBeginBlockIndex());
        // Within one block the end offset is exclusive. Example: begin 10 and end 50 read 40
        // characters.
        if(nodeDescriptor.getBeginBlockIndex() == nodeDescriptor.getEndBlockIndex()) {
            json.append(block, nodeDescriptor.getBeginOffset(), nodeDescriptor.getEndOffset());
            return;
        }
        json.append(block, nodeDescriptor.getBeginOffset(), block.length());
        // Blocks strictly between the begin and end blocks are read whole.
        for(int i = nodeDescriptor.getBeginBlockIndex() + 1; i < nodeDescriptor.getEndBlockIndex(); i++)
            json.append(readBlock(i));
        // The end block is read from its start up to the exclusive end offset.
        json.append(readBlock(nodeDescriptor.getEndBlockIndex()), 0, nodeDescriptor.getEndOffset());
    }    
 
    /**
     * The characters of a block; node offsets count characters, as the blocks were read.
     */
    private String readBlock(int blockIndex) throws IOException {
        return new String(Files.readAllBytes(Paths.get(fCorpusPath + blockId(blockIndex))), StandardCharsets.UTF_8);
    }
    
    /**
     * Removes all corpus data from the disk
     * 
     * @throws IOException
     */
    public void discardCorpus() throws IOException {
        // Deletes the directory in fCorpusPath together with every block file in it.
        FileUtils.deleteDirectory(new File(fCorpusPath));
    }
    
    /**
     * Six-digit zero-padded name, e.g. 42 gives "000042.blk". Indices above 999999 produce longer
     * names.
     */
    private String blockId() {
        return String.format("%06d", fBlockIndex) + ".blk"; 
    }
    
    private String blockId(int blockIndex) {
        return String.format("%06d", blockIndex) + ".blk"; 
    } 
        
}
