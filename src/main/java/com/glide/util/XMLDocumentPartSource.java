/*
 * Wraps an XML document as a multipart upload part: the constructor encodes the document's text to
 * UTF-8 once, and the length and stream methods serve those stored bytes.
 */
package com.glide.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class XMLDocumentPartSource implements PartSource {

  private ByteArrayInputStream fBais;
  private String fFileName;
  private int fSize;

  public XMLDocumentPartSource(String fileName, IXMLDocument doc) {
    fFileName = fileName;
    try {
      byte[] bytes = doc.toString().getBytes("UTF-8");
      // Length is the encoded byte count, not the character count, so a two-letter text with one
      // accented letter gives 3.
      fSize = bytes.length;
      fBais = new ByteArrayInputStream(bytes);
    } catch (UnsupportedEncodingException e) {
    }
  }
  @Override
  public long getLength() {
    return fSize;
  }
  @Override
  public String getFileName() {
    return fFileName;
  }
  @Override
  public InputStream createInputStream() {
    // Every call returns the same stream, rewound to its start, so its content can be read again.
    fBais.reset();
    return fBais;
  }

}
