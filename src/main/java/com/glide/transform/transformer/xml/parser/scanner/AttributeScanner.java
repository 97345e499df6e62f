/*
 * Reads a tag's attribute list one character at a time, after the tag name and its following
 * whitespace have been consumed, and collects each key, optional prefix and quoted value into an
 * AttributeList. The caller feeds characters to scan() until isDone() reports that '>' or '/' was
 * met, then takes the list from getOutput(). fStatus steps through every sub-state, including the
 * LOCAL_ ones around '=', while fGlobalStatus changes only on the shared states, so getStatus()
 * keeps reporting STATE_IN_ATTRIBUTE_KEY between the key and the opening quote.
 */
package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.AttributeList;
import com.glide.transform.transformer.xml.objects.AttributesObject;
import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;
import com.glide.transform.transformer.xml.util.XmlCharsUtils;

import javax.xml.namespace.QName;

/**
 * Scans the input for attribute's key pairs values
 */
public class AttributeScanner implements Scanner {

  private XmlFragmentParserState fStatus;
  /**
   * Copy of fStatus that skips LOCAL_ states; the enclosing tag scanner adopts this value once
   * scanning is done.
   */
  private XmlFragmentParserState fGlobalStatus;

  private StringBuilder fAttributeName;
  private StringBuilder fAttributeValue;
  /**
   * Created once per scanner and appended to in the order of closing quotes, so a tag's attributes
   * come out in source order.
   */
  private AttributeList fAttributeList;
  private AttributesObject fAttribute;
  private String fPrefix;
  private char fAttribValueQuote;

  public AttributeScanner(XmlFragmentParserState status) {
    fStatus = status;
    fGlobalStatus = status;
    fAttributeList = new AttributeList();
  }

  @Override
  public boolean isDone() {
    // STATE_IN_TAG_END means a '/' was read; the enclosing scanner still has to consume the final
    // '>'.
    return fStatus == XmlFragmentParserState.STATE_AFTER_BEGIN_TAG
        || fStatus == XmlFragmentParserState.STATE_IN_TAG_END;
  }

  @Override
  public XmlFragmentParserState getStatus() {
    return fGlobalStatus;
  }

  @Override
  public void scan(char c) {
    switch (fStatus) {
      case STATE_AFTER_TAG_NAME:
      case STATE_AFTER_ATTRIBUTE_VALUE:
        if (XmlCharsUtils.isXmlWhiteSpace(c)) {
          // do nothing
        } else if (c == '>') {
          fStatus = XmlFragmentParserState.STATE_AFTER_BEGIN_TAG;
          fGlobalStatus = XmlFragmentParserState.STATE_AFTER_BEGIN_TAG;
        } else if (c == '/') {
          fStatus = XmlFragmentParserState.STATE_IN_TAG_END;
          fGlobalStatus = XmlFragmentParserState.STATE_IN_TAG_END;
        } else if (XmlCharsUtils.isNameStartChar(c)) {
          fStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_KEY;
          fGlobalStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_KEY;
          // Cleared for every new key so a prefix from an earlier attribute is not reused by one
          // without ':'.
          fPrefix = null;
          fAttributeName = new StringBuilder();
          fAttributeName.append(c);
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;
      case STATE_IN_ATTRIBUTE_KEY:
        if (c == ' ') {
          // A space after the key moves to a local state that accepts more spaces, '=' or a quote.
          fStatus = XmlFragmentParserState.LOCAL_IN_ATTRIBUTE_SPACE;
        } else if (c == '=') {
          fStatus = XmlFragmentParserState.LOCAL_ATTRIBUTE_EQUALS;
        } else if (XmlCharsUtils.isNameChar(c)) {
          fAttributeName.append(c);
        } else if (c == ':') {
          // When this branch is reached, the text so far becomes the prefix and the key restarts
          // empty, e.g. "xml:lang" yields prefix "xml" and name "lang".
          fPrefix = fAttributeName.toString();
          fAttributeName = new StringBuilder();
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char(" + fAttributeName.toString() + ")");
        }
        break;
      case LOCAL_IN_ATTRIBUTE_SPACE:
        if (c == ' ') {
          // ignore all spaces in between
        } else if (c == '=') {
          fStatus = XmlFragmentParserState.LOCAL_ATTRIBUTE_EQUALS;
        } else if (c == '"' || c == '\'') {
          // The opening quote is remembered so only the same quote ends the value; with a='x"y'
          // the value is x"y.
          fAttribValueQuote = c;
          fStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_VALUE;
          fGlobalStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_VALUE;
          fAttributeValue = new StringBuilder();
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;
      case LOCAL_ATTRIBUTE_EQUALS:
        if (c == ' ') {
          // ignore all spaces in between
        } else if (c == '"' || c == '\'') {
          fAttribValueQuote = c;
          fStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_VALUE;
          fGlobalStatus = XmlFragmentParserState.STATE_IN_ATTRIBUTE_VALUE;
          fAttributeValue = new StringBuilder();
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;
      case STATE_IN_ATTRIBUTE_VALUE:
        if (c == fAttribValueQuote) {
          fStatus = XmlFragmentParserState.STATE_AFTER_ATTRIBUTE_VALUE;
          fGlobalStatus = XmlFragmentParserState.STATE_AFTER_ATTRIBUTE_VALUE;

          // The attribute is built only at the closing quote, so input that ends inside a value
          // leaves nothing added for that key.
          fAttribute = new AttributesObject(fAttributeValue.toString(),
              new QName(fPrefix, fAttributeName.toString()));
          fAttributeList.addAttribute(fAttribute);

        } else if (c == '<') {
          // A '<' inside a quoted value is rejected, so the value cannot run into a following tag.
          throwUnexpectedIdentifier(c + "; unexpected char");
        } else {
          fAttributeValue.append(c);
        }
        break;
    }
  }

  @Override
  public XmlObject getOutput() {
    return fAttributeList;
  }

  /**
   * Attribute scanning tracks no input offsets, so there is nothing to reset.
   */
  @Override
  public void resetOffset(final int current) {

  }
}
