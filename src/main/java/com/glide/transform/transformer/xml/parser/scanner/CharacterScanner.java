package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Scanner for the characters inside an xml tag
 *
 * { my "text" } </hello>
 */
public class CharacterScanner extends BasicScanner {

  private int fStartOffset;
  private int fCountChars;
  private String fDelimiter;
  private XmlObject fOutput;

  public CharacterScanner(String delimiter, XmlFragmentParserState status, int offset) {
    super(status);
    fDelimiter = delimiter;
    fStartOffset = offset;
  }

  @Override
  public void scan(char c) {
    // Counts every char, including the closing delimiter char.
    fCountChars++;
    switch (fStatus) {
      case STATE_AFTER_BEGIN_TAG:
        fScanner = new SimpleDelimiterScanner(XmlFragmentParserState.EVENT_CHARACTERS, fDelimiter, fStatus);
        fStatus = XmlFragmentParserState.STATE_IN_CHARACTERS;
      // Falls through on purpose, so the first char both creates the delegate and is scanned by
      // it.
      case STATE_IN_CHARACTERS:
        fScanner.scan(c);
        break;
    }

    if (fScanner != null && fScanner.isDone()) {
      fStatus = XmlFragmentParserState.STATE_AFTER_CHARACTERS;
      fOutput = fScanner.getOutput();
      fOutput.setEvent(XmlFragmentParserState.EVENT_CHARACTERS);
      fOutput.setStartOffset(fStartOffset);
      // The 2 removes the delimiter and the one-past-the-end step: with text "ab" at offset 10,
      // the scanner sees "ab<", so the count is 3 and the end is 10 + 3 - 2 = 11, the offset of
      // 'b'.
      fOutput.setEndOffset(fStartOffset + fCountChars - 2);
    }
  }

  @Override
  public XmlObject getOutput() {
    return fOutput;
  }

  @Override
  public void resetOffset(int current) {
    fStartOffset = current;
    // Reset count to (input -1) since the input is already counted, so
    // it makes for the correct end offset when scanning has ended
    fCountChars = -1;
  }
}
