/*
 * Limits leaf extraction to the part of the document under a requested path. Before parsing, it
 * scans chunks with a stream parser until the path is found. It then primes a fresh fragment
 * parser with a synthetic start tag for the path's parent, so that the parent sits on both stacks.
 * The inherited loop feeds the found chunk from the found offset and stops when that parent's
 * closing tag arrives.
 */
package com.glide.transform.transformer.xml.parser;

import com.glide.transform.transformer.IChunkReader;
import com.glide.transform.transformer.xml.XmlStreamParser;
import com.glide.transform.transformer.xml.util.XmlCharsUtils;

public class XPathLeafMapExtractor extends LeafMapExtractor {

  private final String fRequestPath;
  private final XmlStreamParser fXmlStreamParser;

  XPathLeafMapExtractor(IChunkReader chunkReader, String xPath) {
    super(chunkReader);
    // -1 means the path has not been found yet; goToPathIfPresent loops while it stays -1.
    this.fIndex = -1;
    this.fRequestPath = xPath;
    this.fXmlStreamParser = new XmlStreamParser();
  }

  @Override
  protected boolean initParser() {
    if (!goToPathIfPresent(fRequestPath)) {
      return false;
    }

    fFragmentParser = new XmlFragmentParser();

    String pathParent = fXmlStreamParser.getPathParentTag();

    if (pathParent == null) {
      return false;
    }

    // Pushes the parent onto the parser's stack, so its real closing tag later yields the end
    // state.
    fFragmentParser.feed("<" + pathParent + ">", 0);
    XmlFragmentParserState state = fFragmentParser.next();

    if (state == XmlFragmentParserState.EVENT_START_ELEMENT) {
      // Index -1 makes the parent's segment a bare name, so every key starts with the parent.
      fElementStack.add(new XmlTagElement(fFragmentParser.getLocalName(), -1));
    }

    return true;
  }

// find the starting path and stores the index of the target path's first event.
  private boolean goToPathIfPresent(String path) {
    fXmlChunk = fChunkReader.getNextChunk();
    if (fXmlChunk == null) {
      return false;
    }
    // Each chunk is searched from offset 0 until a match is found, the stream parser reports done,
    // or the chunks run out.
    while (!fXmlStreamParser.isDone() && fIndex == -1) {
      fIndex = fXmlStreamParser.findPathValue(fXmlChunk, 0, XmlCharsUtils.xPathAsArray(path));
      if (fIndex == -1) {
        fXmlChunk = fChunkReader.getNextChunk();
        if (fXmlChunk == null) {
          break;
        }
      }
    }

    if (fIndex < 0) {
      return false;
    }
    return true;
  }
}
