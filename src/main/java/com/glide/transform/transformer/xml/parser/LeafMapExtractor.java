/*
 * Walks XML read chunk by chunk and builds an insertion-ordered map from a slash-separated element
 * path to each leaf's text. extract pulls events from a fragment parser while keeping its own
 * stack of open elements. Each start tag is counted in its parent; the second sibling of a name
 * renames earlier keys from /a/b to /a/b[1], and later siblings get /b[2], /b[3] and so on. When
 * the parser runs out of input, it is fed the next chunk from offset 0. Collection stops at the
 * end state or when the chunks run out.
 */
package com.glide.transform.transformer.xml.parser;

import com.glide.transform.transformer.IChunkReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LeafMapExtractor {

  /**
   * Open elements with the root first; getPath joins their segments in this order.
   */
  protected Deque<XmlTagElement> fElementStack;
  /**
   * Offset in the first chunk where parsing begins: zero here, while a subclass sets it to a found
   * position.
   */
  protected int fIndex;
  protected IChunkReader fChunkReader;
  protected CharSequence fXmlChunk;
  /**
   * Set when the parser reports the end state; this is the loop's normal exit.
   */
  private boolean fEndCollectingLeaves;
  protected XmlFragmentParser fFragmentParser;

  LeafMapExtractor(IChunkReader chunkReader) {
    this.fChunkReader = chunkReader;
    this.fElementStack = new ArrayDeque<>();
    this.fIndex = 0;
  }

  public Map<String, Object> extract() {

    if (!initParser()) {
      // No first chunk means no document, which is reported as null.
      return null;
    }

    Map<String, Object> leafNodesMap = new LinkedHashMap<>();

    fFragmentParser.feed(fXmlChunk, fIndex);

    while (!fEndCollectingLeaves) {

      XmlFragmentParserState state = fFragmentParser.next();
      switch (state) {
        case EVENT_START_ELEMENT:
          processStartElement(leafNodesMap);
          break;

        case EVENT_END_ELEMENT:
          processEndElement();
          break;

        case STATE_END:
          processStateEnd();
          break;

        case EVENT_CHARACTERS:
          // Text after a child element (mixed content) is not filed over the element's children.
          if (fElementStack.isEmpty() || !fElementStack.peekLast().hasChildren()) {
            leafNodesMap.put(getPath(), fFragmentParser.getText());
          }
        default:
          break;
      }

      // The next chunk is fed only when the current one is used up; a null chunk ends extraction
      // and keeps what was already collected.
      if (!fFragmentParser.hasNext()) {
        fXmlChunk = fChunkReader.getNextChunk();
        if (fXmlChunk != null) {
          fFragmentParser.feed(fXmlChunk, 0);
        } else {
          break;
        }
      }
    }

    // An empty result is reported as null, the same as having no input at all.
    return leafNodesMap.isEmpty() ? null : leafNodesMap;
  }

  /**
   * Reads the first chunk and creates the parser; false means there is nothing to read. Subclasses
   * override this to position the parser before extract feeds it.
   */
  protected boolean initParser() {
    fXmlChunk = fChunkReader.getNextChunk();
    if (fXmlChunk == null) {
      return false;
    }
    fFragmentParser = new XmlFragmentParser();
    return true;
  }

  private void processStartElement(Map<String, Object> leafNodesMap) {
    String tagName = fFragmentParser.getLocalName();
    XmlTagElement parent = fElementStack.peekLast();
    int currentIndex = 0;
    if (parent != null) {
      parent.addChild(tagName);
      // Read after addChild, so the first child of a name gets 0 and the second gets 1.
      currentIndex = parent.getChildIndex(tagName);
      if (currentIndex == 1) {
        // if this the second occurrence of the tag then update the previous entries in map
        updatePreviousPaths(leafNodesMap, tagName);
      }
    }
    // Self-closing tags are counted among the parent's children but not pushed, matching the
    // parser's own stack, which also skips them.
    if (fFragmentParser.isSelfClosingTag()) {
      return;
    }
    // Index 0 gives a bare path segment, while index n above 0 gives [n+1].
    XmlTagElement element = new XmlTagElement(tagName, currentIndex);
    fElementStack.add(element);
  }

  private void processEndElement() {
    fElementStack.removeLast();
  }

  /**
   * The parser reports the root's closing tag as the end state rather than an end-element event,
   * so the root stays on this stack and the loop stops.
   */
  private void processStateEnd() {
    fEndCollectingLeaves = true;
  }

  /**
   * For example, a stack holding a (index 0) and b (index 1) gives "/a/b[2]".
   */
  private String getPath() {
    if (fElementStack.isEmpty()) {
      return "/";
    }

    StringBuilder builder = new StringBuilder();
    fElementStack.iterator().forEachRemaining(e -> builder.append(e.getPathSegment()));
    return builder.toString();
  }

// update the previous occurrence of the this tag by appending [index] to its path
  private void updatePreviousPaths(Map<String, Object> leafNodesMap, String tagName) {
    // Path of the new sibling without an index, for example "/a/b", matched exactly or as a prefix
    // followed by "/".
    String tempPath = getPath() + "/" + tagName;
    List<String> paths = leafNodesMap.entrySet().stream().filter(e ->
        e.getKey().contains(tempPath + "/") || e.getKey().equals(tempPath)
    ).map(Map.Entry::getKey).collect(Collectors.toList());
    // Keys "/a/b" and "/a/b/c" become "/a/b[1]" and "/a/b[1]/c".
    updateMatchingPaths(leafNodesMap, paths, tempPath, 1);
  }

  private void updateMatchingPaths(Map<String, Object> leafNodesMap, List<String> paths,
      String matchPath, int i) {
    // Removing and re-putting each key moves it to the end of the LinkedHashMap's insertion order.
    for (String path : paths) {
      Object value = leafNodesMap.get(path);
      leafNodesMap.remove(path);
      String newPath;
      if (path.endsWith(matchPath)) {
        newPath = path.replace(matchPath, matchPath + "[" + i + "]");
      } else {
        newPath = path.replace(matchPath + "/", matchPath + "[" + i + "]/");
      }
      leafNodesMap.put(newPath, value);
    }
  }

  private void updatePreviousPaths(Map<String, Object> leafNodesMap, String currentNodeName,
      int count) {
    if (leafNodesMap.isEmpty()) {
      return;
    }
    String tagName = "/" + currentNodeName;
    List<String> xPathList = leafNodesMap.keySet().stream().filter(e -> e.startsWith(tagName))
        .collect(Collectors.toList());
    updateMatchingPaths(leafNodesMap, xPathList, tagName, count);
  }
}
