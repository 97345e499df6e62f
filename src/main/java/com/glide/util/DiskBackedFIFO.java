/*
 * Buffers a byte stream through a temporary file so one writer and one reader can run at the same
 * time without holding all the data in memory. The file is an array of fixed-size blocks, and
 * block n sits at offset n times the block size. Written blocks form a queue linked through
 * fNextBlock from fStoredRoot, and blocks the reader has consumed go onto a free list from
 * fAvailableRoot for reuse. The output stream fills a block in memory and writes it out when it is
 * full or closed, while the input stream waits on this object's monitor until a finished block is
 * queued.
 */
package com.glide.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DiskBackedFIFO {

    public static final int DEFAULT_BLOCK_SIZE = 128 * 1024;
    public static final String BACKING_FILE_PREFIX = "dbFIFO";
    public static final String BACKING_FILE_SUFFIX = ".tmp";

    private static class Block {
        private int fBlockSize;     // Capacity of this block
        private int fDataBytes;     // Data bytes in this block
        private int fBytes;         // Bytes stored in this block
        private long fBlockNumber;  // Block number
        private long fNextBlock;    // Next stored block
        private int fIndex;         // Current position in data
        private boolean fEOF;       // End of logical stream
        private byte[] fData;       // Buffered data

        private Block(int blockSize, long blockNumber) {
            fBlockSize = blockSize;
            fBlockNumber = blockNumber;

            /**
             * 1) Long fNextBlock. Marker for the next block in the linked list.
             * 2) Int fBytes. Number of bytes held in fData.
             * 3) Boolean fEOF. Marker that this is the last block in the list.
             * 4) Byte[] fData. Size will always be the remaining space in the block.
             */
            int NUMBER_OF_HEADER_BYTES = 13;

            // With the default 131072-byte block, the 8+4+1 header bytes leave 131059 bytes for
            // data.
            fDataBytes = fBlockSize - NUMBER_OF_HEADER_BYTES;
            fData = new byte[fDataBytes];
        }
    }

    private RandomAccessFile fFile;
    private File fTempFile;
    /**
     * -1 marks an empty list or no block used yet. fHighestUsedBlock grows only when the free list
     * is empty, so the file grows to the largest number of blocks in flight at once.
     */
    private long fStoredRoot = -1L, fAvailableRoot = -1L, fHighestUsedBlock = -1L;
    private int fBlockSize;
    private DBFInputStream fInputStream;
    private DBFOutputStream fOutputStream;


    public DiskBackedFIFO(File workingDir) throws IOException {
        this(workingDir, DEFAULT_BLOCK_SIZE);
    }

    public DiskBackedFIFO(File workingDir, int blockSize) throws IOException {
        fBlockSize = blockSize;
        fTempFile = File.createTempFile(BACKING_FILE_PREFIX, BACKING_FILE_SUFFIX, workingDir);
        fFile = new RandomAccessFile(fTempFile, "rw");
    }

    private Block allocate() throws IOException {

        if (fAvailableRoot == -1L)
            return new Block(fBlockSize, ++fHighestUsedBlock);

        Block result = new Block(fBlockSize, fAvailableRoot);

        // The first long of a freed block holds the next free block number, written there by
        // readBlock, so this pops the head of the free list. The caller must hold the monitor.
        fFile.seek(fBlockSize * fAvailableRoot);
        fAvailableRoot = fFile.readLong();

        return (result);
    }

    private void writeBlock(Block block) throws IOException {
        // Records the fill level as the block's byte count. fStoredRoot is still -1 only before
        // the first block is written; later blocks are reached through the previous block's
        // fNextBlock. notify wakes a reader waiting in readBlock and needs the monitor held.
        block.fBytes = block.fIndex;
        fFile.seek(fBlockSize * block.fBlockNumber);
        fFile.writeLong(block.fNextBlock);
        fFile.writeInt(block.fBytes);
        fFile.writeBoolean(block.fEOF);
        fFile.write(block.fData);
        if (fStoredRoot == -1L)
            fStoredRoot = block.fBlockNumber;
        notify();
    }

    private Block readBlock() throws IOException {
        try {
            // Waits while nothing is queued, or while the head is the block the open writer is
            // still filling. After a block is consumed, fStoredRoot moves to its fNextBlock, which
            // the writer links before that block is written.
            while (fStoredRoot == -1L || (!fOutputStream.fClosed && fStoredRoot == fOutputStream.fBlock.fBlockNumber))
                wait();
        } catch (InterruptedException x) {
            throw new IOException("Interrupted while waiting for block to be read");
        }

        fFile.seek(fStoredRoot * fBlockSize);
        Block result = new Block(fBlockSize, fStoredRoot);
        result.fNextBlock = fFile.readLong();
        result.fBytes = fFile.readInt();
        result.fEOF = fFile.readBoolean();
        fFile.read(result.fData);

        fStoredRoot = result.fNextBlock;
        long releasedBlock = result.fBlockNumber;
        // The consumed block goes to the head of the free list, with its first long pointing to
        // the previous head.
        fFile.seek(releasedBlock * fBlockSize);
        fFile.writeLong(fAvailableRoot);
        fAvailableRoot = releasedBlock;

        return (result);
    }

    private class DBFOutputStream extends OutputStream {
        private Block fBlock;
        private boolean fClosed;

        public void write(int b) throws IOException {
            if (fClosed)
                throw new IOException("Stream is closed");

            if (fBlock == null)
                synchronized (DiskBackedFIFO.this) {
                    fBlock = allocate();
                }
            // A full block is linked to a newly allocated block before it is written, so the
            // reader can follow the chain.
            if (fBlock.fIndex >= fBlock.fDataBytes)
                synchronized (DiskBackedFIFO.this) {
                    Block newBlock = allocate();
                    fBlock.fNextBlock = newBlock.fBlockNumber;
                    writeBlock(fBlock);
                    fBlock = newBlock;
                }

            fBlock.fData[fBlock.fIndex++] = (byte) b;
        }

        public void close() throws IOException {
            // An EOF block is written even when no bytes were ever written, so the reader gets -1
            // instead of waiting forever.
            fClosed = true;
            synchronized (DiskBackedFIFO.this) {
                if (fBlock == null)
                    fBlock = allocate();
                fBlock.fEOF = true;
                writeBlock(fBlock);
            }
        }
    }

    private class DBFInputStream extends InputStream {
        private Block fBlock;

        public DBFInputStream() {
        }

        public int read() throws IOException {
            if (fBlock == null)
                synchronized (DiskBackedFIFO.this) {
                    fBlock = readBlock();
                }
            if (fBlock.fIndex >= fBlock.fBytes) {
                if (fBlock.fEOF)
                    return (-1);

                synchronized (DiskBackedFIFO.this) {
                    fBlock = readBlock();
                }
            }

            // Masking to 0..255 keeps a data byte of 0xff from reading as -1, which means end of
            // stream.
            return (0xff & fBlock.fData[fBlock.fIndex++]);
        }
    }

    /**
     * Closes the temporary file and deletes it. It is up to the caller to make sure no read/write
     * attempts occur after this call.
     */
    public synchronized void close() {
        closeRandomAccessFile();
        deleteTempFile();
    }

    void deleteTempFile() {
        if (fTempFile != null) {
            fTempFile.delete();
        }
    }
    void closeRandomAccessFile() {
        if (fFile != null) {
            try {
                fFile.close();
            } catch (IOException e) {
                // nothing
            }
        }
    }

    public OutputStream getOutputStream() {
        if (fOutputStream != null)
            throw new IllegalStateException("Attempted to get multiple output streams from a single DiskBackedFIFO instance");

        return (fOutputStream = new DBFOutputStream());
    }

    public InputStream getInputStream() {
        if (fInputStream != null)
            throw new IllegalStateException("Attempted to get multiple input streams from a single DiskBackedFIFO instance");

        return (fInputStream = new DBFInputStream());
    }
}
