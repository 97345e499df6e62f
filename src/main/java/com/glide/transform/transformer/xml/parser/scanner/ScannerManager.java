package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.exceptions.XmlFragmentParserException;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Manages which scanner receives next token and
 * which is considered done.
 */
public class ScannerManager {

  private XmlFragmentParserState fStatus;
  private Scanner fScanner;

  private int fTokenInputTotal;

  public ScannerManager() {
    fStatus = XmlFragmentParserState.STATE_START;
  }

  public void scan(char token) {
    // Incremented before anything else, so getStartOffset gives the 0-based offset of the current
    // token: the 5th char makes the total 5 and the offset 4.
    fTokenInputTotal++;
    switch (fStatus) {
      case STATE_START:
        if (token == '<') {
          fStatus = XmlFragmentParserState.STATE_TAG_OPEN;
          fScanner = new TagScanner(fStatus, getStartOffset());
        } else if (isWhiteSpaceChar(token)) {
          // do nothing
        } else {
          throwUnexpectedIdentifier(token + "; expected <");
        }
        break;

      case STATE_AFTER_BEGIN_TAG:

        // Eliminate all whitespaces if no characters have been yet scanned
        if (isWhiteSpaceChar(token)) {
          // do nothing
        } else if (token == '<') {
          fStatus = XmlFragmentParserState.STATE_TAG_OPEN;
          fScanner = new TagScanner(fStatus, getStartOffset());
        } else {
          // The first text char is passed to the new scanner at once; since the scanner starts in
          // STATE_AFTER_BEGIN_TAG, that char creates its delegate.
          fScanner = new CharacterScanner("<", fStatus, getStartOffset());
          fStatus = XmlFragmentParserState.STATE_IN_CHARACTERS;
          fScanner.scan(token);
        }

        break;

      case STATE_AFTER_PROCESSING_INSTRUCTIONS:
      // Any char other than whitespace or '<' starts character content here.
      case STATE_AFTER_TAG_CLOSE:
        // Eliminate all whitespaces if no characters have been yet scanned
        if (isWhiteSpaceChar(token)) {
          // do nothing
        } else if (token == '<') {
          fStatus = XmlFragmentParserState.STATE_TAG_OPEN;
          fScanner = new TagScanner(fStatus, getStartOffset());
        } else {
          fScanner = new CharacterScanner("<", XmlFragmentParserState.STATE_AFTER_BEGIN_TAG,
              getStartOffset());
          fStatus = XmlFragmentParserState.STATE_IN_CHARACTERS;
          fScanner.scan(token);
        }
        break;
      case STATE_AFTER_CHARACTERS:
        if (token == '<') {
          fStatus = XmlFragmentParserState.STATE_TAG_OPEN;
          fScanner = new TagScanner(fStatus, getStartOffset());
        } else {
          throwUnexpectedIdentifier(token + "; expected <");
        }
        break;
      case STATE_TAG_OPEN:
      case STATE_IN_CHARACTERS:
        fScanner.scan(token);
        break;
    }
    /*
      Set fStatus from the current running scanned
      so that it becomes easier to determine the flow on how
      to process the tokens.
     */
    if (fScanner != null && fScanner.isDone()) {
      // The finished delegate's status chooses the branch for the next token.
      fStatus = getStatus();
    }
  }

  private int getStartOffset() {
    return fTokenInputTotal - 1;
  }

  private void throwUnexpectedIdentifier(String message) {
    throw new XmlFragmentParserException(message);
  }

  public boolean isDone() {
    return fScanner != null ? fScanner.isDone() : false;
  }

  public XmlFragmentParserState getStatus() {
    // While a scanner is held, even a finished one, its status wins over fStatus.
    return fScanner != null ? fScanner.getStatus() : fStatus;
  }

  public void setCurrInputProcessed(int current) {
    // The counter is set before the delegate is told, so offsets from later calls count from
    // current.
    fTokenInputTotal = current;
    if (fScanner != null) {
      fScanner.resetOffset(current);
    }
  }

  private boolean isWhiteSpaceChar(char token) {
    return token == ' ' || token == '\n' || token == '\r' || token == '\t';
  }

  public void reset() {
    // Keeps fStatus and the counter, so the next token is routed by the last status; isDone is
    // false until a new scanner exists.
    fScanner = null;
  }

  public XmlObject getOutput() {
    return fScanner != null ? fScanner.getOutput() : null;
  }

  /**
   * Return true if the current scanner is scanning a begin tag.
   *
   * This becomes useful when calculating the content of the xml tag
   *
   * <> {this is the content} </>
   *
   * @return true if the current scanner is scanning a begin tag.
   */
  public boolean isInBeginTag() {
    if (fScanner != null && fScanner instanceof TagScanner) {
      return ((TagScanner) fScanner).isInBeginTag();
    }
    return false;
  }

  /**
   * Return true when a tag has just been closed.
   *
   * @return true if scanned a tag close
   */
  public boolean isAfterTagClose() {
    return fStatus == XmlFragmentParserState.STATE_AFTER_TAG_CLOSE;
  }
}
