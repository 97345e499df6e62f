package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.StringXmlObject;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Scanner in charge of scanning a single string until
 * finding the delimiter. The string may contain
 * whitespaces, special characters, symbols, etc.
 */
public class SimpleDelimiterScanner implements Scanner {

  private XmlFragmentParserState fTargetEvent;
  private String fDelimiter;
  private StringBuilder fValue;
  private XmlFragmentParserState fStatus;
  private XmlObject fObject;
  private boolean fDoneCollecting;

  /**
   * @param targetEvent event to be triggered.
   * @param delimiter String value. Streaming will end once the last
   *                  typed sequence of characters matches the delimiter.
   *
   * @param status current status.
   */
  public SimpleDelimiterScanner(XmlFragmentParserState targetEvent,
      String delimiter, XmlFragmentParserState status) {
    fTargetEvent = targetEvent;
    fDelimiter = delimiter;
    fValue = new StringBuilder();
    fStatus = status;
  }

  @Override
  public void scan(char c) {

    // Entry states append the char and move to the matching IN_ state; other states append nothing
    // but still check for the delimiter.
    switch (fStatus) {
      case STATE_AFTER_TAG_NAME:
        fValue.append(c);
        fStatus = XmlFragmentParserState.STATE_IN_PROCESSING_INSTRUCTIONS;
        break;
      case STATE_AFTER_BEGIN_TAG:
        fValue.append(c);
        fStatus = XmlFragmentParserState.STATE_IN_CHARACTERS;
        break;
      case STATE_IN_COMMENTS:
      case STATE_IN_CHARACTERS:
      case STATE_IN_PROCESSING_INSTRUCTIONS:
      case STATE_IN_DOCTYPE:
      case STATE_IN_CDATA:
        fValue.append(c);
        break;
    }

    // Matches only when the buffer ends with the delimiter. A buffer shorter than the delimiter
    // gives a negative start, and it cannot match. Example: "a -->" with "-->" matches at 2, and
    // the delete leaves "a ".
    if (fValue.indexOf(fDelimiter, fValue.length() - fDelimiter.length()) != -1) {
      /**
       * Delete the last word in the word buffer. This way we only have
       * the value of the string representation, not the delimiter's word.
       */
      fValue.delete(fValue.length() - fDelimiter.length(), fValue.length());
      // Never cleared, so isDone stays true after this point.
      fDoneCollecting = true;
      // Output exists only after the delimiter is found; before that getOutput is null.
      fObject = new StringXmlObject(fValue.toString(), fTargetEvent);
    }
  }

  @Override
  public boolean isDone() {
    return fDoneCollecting;
  }

  @Override
  public XmlFragmentParserState getStatus() {
    return fStatus;
  }

  @Override
  public XmlObject getOutput() {
    return fObject;
  }

  @Override
  public void resetOffset(int current) {
  }
}
