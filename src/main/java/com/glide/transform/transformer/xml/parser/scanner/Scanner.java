package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.exceptions.XmlFragmentParserException;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Every tag, comments, cdata or other xml fragment has a
 * scanner that will analyse the given input, and determine
 * the event for such piece of the scanned input.
 */
public interface Scanner {

  /**
   * Receives a char to be scanned.
   *
   * @param c token's character.
   */
  void scan(char c);

  /**
   * Determines when the scanner has finished reading
   * all tokens for one piece.
   *
   * @return true when the scanning has been completed.
   */
  boolean isDone();

  /**
   * Every part of an XML has its own status, implying
   * the same class intercepts several XML fragments. The
   * status will determine what action to take while scanning
   * every token.
   *
   * @return the internal status.
   */
  XmlFragmentParserState getStatus();

  /**
   * Returns the resulting output from this scanner's processing.
   *
   * @return an xml object such as an xml tag, xml collection, etc.
   */
  XmlObject getOutput();

  /**
   * Moves the offset base to the given absolute input position; scanners that keep no offsets
   * ignore it.
   */
  void resetOffset(int current);

  /**
   * Never returns normally; it always throws XmlFragmentParserException.
   */
  default void throwUnexpectedIdentifier(String message) {
    throw new XmlFragmentParserException(message);
  }
}
