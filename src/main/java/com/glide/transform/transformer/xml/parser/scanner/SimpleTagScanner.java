/*
 * Scans one begin or end tag, its optional ':' prefix and any attributes, and fills an
 * XmlObjectElement. It starts in STATE_IN_BEGIN_TAG or STATE_IN_END_TAG and reads the name;
 * whitespace after the name hands each further character to an AttributeScanner. When that scanner
 * finishes, its status and attribute list are taken over. isDone() becomes true at
 * STATE_AFTER_BEGIN_TAG or STATE_AFTER_TAG_CLOSE.
 */
package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.AttributeList;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.objects.XmlObjectElement;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;
import com.glide.transform.transformer.xml.util.XmlCharsUtils;

/**
 * Scans the begin/close tag also its attributes.
 * <tag-scan> <this tag-scan-nested-> { my characters } </this> </tag-scan>
 */
public class SimpleTagScanner extends BasicScanner {

  private final boolean fIsStartTag;
  private StringBuilder fName;
  private String prefix;
  private XmlObjectElement fElement;
  private char c;

  public SimpleTagScanner(XmlFragmentParserState status, boolean isStartTag) {
    super(status);
    fIsStartTag = isStartTag;
    fName = new StringBuilder();
    fElement = new XmlObjectElement();
  }

  @Override
  public boolean isDone() {
    return fStatus == XmlFragmentParserState.STATE_AFTER_BEGIN_TAG
        || fStatus == XmlFragmentParserState.STATE_AFTER_TAG_CLOSE;
  }

  public boolean isStartTag() {
    return fIsStartTag;
  }

  @Override
  public void scan(char c) {

    switch (fStatus) {
      case STATE_IN_END_TAG:
      case STATE_IN_BEGIN_TAG:
        // Leading spaces are skipped until the first name character appears.
        if (XmlCharsUtils.isNameChar(c)) {
          fStatus = XmlFragmentParserState.STATE_IN_TAG_NAME;
          fName.append(c);
        } else if (c == ' ') {
          // do nothing
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;
      case STATE_IN_TAG_NAME:
        if (XmlCharsUtils.isNameChar(c)) {
          fName.append(c);
        } else if (XmlCharsUtils.isXmlWhiteSpace(c)) {
          fStatus = XmlFragmentParserState.STATE_AFTER_TAG_NAME;
          fElement.setName(fName.toString());
          fScanner = new AttributeScanner(XmlFragmentParserState.STATE_AFTER_TAG_NAME);
        } else if (c == '>') {
          fElement.setName(fName.toString());
          // A '>' right after the name finishes at once; for an end tag it gives
          // STATE_AFTER_TAG_CLOSE.
          fStatus = fIsStartTag ? XmlFragmentParserState.STATE_AFTER_BEGIN_TAG :
              XmlFragmentParserState.STATE_AFTER_TAG_CLOSE;
        } else if (c == ':') {
          prefix = fName.toString();
          fName = new StringBuilder();
        } else if (c == '/') {
          // The status stays STATE_IN_TAG_NAME, so the following '>' completes the tag, as in
          // "<br/>".
          fElement.setSelfClosingTag(true);
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;

      // Reached only after the attribute scanner saw '/', whose status is copied below; for <a
      // b="1"/> the final '>' ends here.
      case STATE_IN_TAG_END:
        if (c == '>') {
          fStatus = XmlFragmentParserState.STATE_AFTER_BEGIN_TAG;
        } else if (c == ' ') {
          // do nothing
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;

      case STATE_AFTER_TAG_NAME:
        fScanner.scan(c);
        break;
    }

    // Handles the character that ended the attributes: '>' gives STATE_AFTER_BEGIN_TAG, and '/'
    // gives STATE_IN_TAG_END and marks the element self-closing. Clearing fScanner makes this run
    // only once per tag.
    if (fScanner != null && fScanner.isDone()) {
      fStatus = fScanner.getStatus();
      fElement.setAttributeList((AttributeList) fScanner.getOutput());

      if (c == '/') {
        fElement.setSelfClosingTag(true);
      }
      fScanner = null;
    }
  }

  @Override
  public XmlObject getOutput() {
    return fElement;
  }
}
