package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Scans the exclamation mark in the input.
 *
 * Since the exclamation mark is common in several xml fragments
 * such as DOCTYPE, CDATA and COMMENTS, this scanner has the
 * responsibility of calling the right scanner once confirmation
 * has been made.
 *
 * <!DOCTYPE
 * <![CDATA[
 * <!--
 */
public class ExclamationScanner extends BasicScanner {

  /**
   * Keeps the first '-' so that a comment starts only after "--"; it is cleared once it is used.
   */
  private char fPreviousChar;

  public ExclamationScanner(XmlFragmentParserState status) {
    super(status);
  }

  @Override
  public void scan(char c) {
    switch (fStatus) {
      case STATE_AFTER_EXCLAMATION:
        if (c == '-') {
          if (fPreviousChar == '-') {
            fPreviousChar = '\0';
            fStatus = XmlFragmentParserState.STATE_IN_COMMENTS;
            fScanner = new SimpleDelimiterScanner(XmlFragmentParserState.EVENT_COMMENTS, "-->", fStatus);
          } else {
            fPreviousChar = c;
          }
        } else if (c == '[') {
          // Only the first char is checked, so the "CDATA[" that follows becomes part of the
          // collected value.
          fStatus = XmlFragmentParserState.STATE_IN_CDATA;
          fScanner = new SimpleDelimiterScanner(XmlFragmentParserState.EVENT_CDATA, "]]>", fStatus);
        } else if (c == 'D') {
          fStatus = XmlFragmentParserState.STATE_IN_DOCTYPE;
          // The rest of the DOCTYPE text goes into the value, which ends at the first '>'.
          fScanner = new SimpleDelimiterScanner(XmlFragmentParserState.EVENT_DOCTYPE, ">", fStatus);
        } else {
          throwUnexpectedIdentifier(c + "; unexpected identifier");
        }
        break;
      case STATE_IN_COMMENTS:
      case STATE_IN_CDATA:
      case STATE_IN_DOCTYPE:
        fScanner.scan(c);

        if (fScanner != null && fScanner.isDone()) {
          // Reported via getStatus, while isDone comes from the delegate.
          fStatus = XmlFragmentParserState.STATE_AFTER_TAG_CLOSE;
        }
    }
  }
}
