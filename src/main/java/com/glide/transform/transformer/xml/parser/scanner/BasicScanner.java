package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.objects.XmlObject;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * A basic implementation of a scanner, whose main usage is that
 * of wrapping other scanners.
 */
public abstract class BasicScanner implements Scanner {

  /**
   * Delegate created by subclasses; while it is null, isDone is false and getOutput is null.
   */
  protected Scanner fScanner;

  protected XmlFragmentParserState fStatus;

  public BasicScanner(XmlFragmentParserState status) {
    fStatus = status;
  }

  @Override
  public void scan(char c) {
    // do nothing
  }

  @Override
  public boolean isDone() {
    return fScanner != null ? fScanner.isDone() : false;
  }

  @Override
  public XmlFragmentParserState getStatus() {
    return fStatus;
  }

  @Override
  public XmlObject getOutput() {
    return fScanner != null ? fScanner.getOutput() : null;
  }

  @Override
  public void resetOffset(int current) {
  }
}
