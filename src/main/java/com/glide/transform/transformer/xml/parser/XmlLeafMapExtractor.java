/*
 * Entry point that wraps a byte channel or an in-memory document in a chunk reader and passes it
 * to a new extractor on each call. Whole-document extraction uses the base extractor, and a path
 * request uses the path-restricted one.
 */
package com.glide.transform.transformer.xml.parser;

import com.glide.transform.transformer.ChunkReader;
import com.glide.transform.transformer.IChunkReader;
import com.glide.transform.vdom.ILeafMapExtractor;
import com.glide.util.StringUtil;

import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class XmlLeafMapExtractor implements ILeafMapExtractor {

  //default block size while reading
  private static final int DEFAULT_BLOCK_SIZE = 4 * 1024;

  //lower limit of block size
  private static final int MIN_BLOCK_SIZE = 2 * 1024;

  private final IChunkReader fChunkReader;

  public XmlLeafMapExtractor(ReadableByteChannel byteChannel) {
    this(byteChannel, DEFAULT_BLOCK_SIZE);
  }

  public XmlLeafMapExtractor(ReadableByteChannel byteChannel, int blockSize) {
    this(byteChannel, blockSize, null);
  }

  private XmlLeafMapExtractor(ReadableByteChannel byteChannel, int blockSize,
      Charset charset) {
    // Block sizes below 2048 are raised to it, so 512 becomes 2048, while the default is 4096.
    blockSize = Math.max(MIN_BLOCK_SIZE, blockSize);
    // A null charset falls back to UTF-8; the public constructors always pass null, so channels
    // are always read as UTF-8.
    fChunkReader = ChunkReader
        .getStreamChunkReader(byteChannel, null == charset ? StandardCharsets.UTF_8 : charset,
            blockSize);
  }

  public XmlLeafMapExtractor(CharSequence document) {
    fChunkReader = ChunkReader.getStringChunkReader(document);
  }

  @Override
  public Map<String, Object> extract() {
    LeafMapExtractor extractor = new LeafMapExtractor(fChunkReader);
    return extractor.extract();
  }

  @Override
  public Map<String, Object> extract(String path) {
    // A path that StringUtil.nil accepts, or "/", falls back to whole-document extraction.
    if (StringUtil.nil(path) || path.equals("/")) {
      return extract();
    }

    LeafMapExtractor extractor = new XPathLeafMapExtractor(fChunkReader, path);
    return extractor.extract();
  }

}
