/*
 * Serializes a DOM Document through a JAXP Transformer, either as an identity copy or through an
 * XSLT stylesheet given as a string, with caller-set output properties. getString,
 * getStringCompressed and write all funnel through transform, which builds a new Transformer per
 * call from a TransformerFactory that is per-thread unless a glide property turns that off.
 * Another glide property controls the serializer's UTF-16 surrogate-pair handling, applied at
 * class load and again on each change.
 */
package com.glide.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serializer.XsltSerializerOutputProperties;
import org.w3c.dom.Document;

/**
 * Transforms a DOM Document into a string.
 * An XSLT source can be set to apply an XSL transformation.
 */
public class XMLUtilTransform implements ICharsetConstants {

  /**
   * One factory per thread, created on first use; used only when
   * glide.xml_util_factory.use_thread_local is true.
   */
  private static final ThreadLocal<TransformerFactory> fTransformerFactory =
    ThreadLocal.withInitial(XMLUtilTransform::newTransformerFactory);

  private static final String USE_THREAD_LOCAL = "glide.xml_util_factory.use_thread_local";

  static final String PROPERTY_HANDLE_UTF_16_SURROGATE_PAIRS = "glide.util.xml.transformer.handle.utf16_surrogate_pairs";
  private static final GlideProperty CAN_HANDLE_UTF16_SURROGATE_PAIRS =
    new GlideProperty(PROPERTY_HANDLE_UTF_16_SURROGATE_PAIRS, true) {
      // Keeps the serializer's setting in step when the property changes at runtime.
      @Override
      public void notify(String propertyName, String changedFrom, String changedTo) {
        super.notify(propertyName, changedFrom, changedTo);
        XsltSerializerOutputProperties.setCanHandleUTF16SurrogatePairs(Boolean.parseBoolean(changedTo));
      }
    };

  static {
    // Applies the current value once at class load, before any change notification can arrive.
    XsltSerializerOutputProperties.setCanHandleUTF16SurrogatePairs(CAN_HANDLE_UTF16_SURROGATE_PAIRS.isTrue());
  }

  private String fTransformationSource;
  /**
   * Raw key-to-value map; a later put with the same key replaces the earlier value.
   */
  private HashMap fOutputProperties;
  private Document fDocument;

  /**
   * Constructor
   */
  public XMLUtilTransform(Document d) {
    fDocument = d;
    fOutputProperties = new HashMap();
  }

  /**
   * Set the XSLT string 
   * 
   * @param s
   */
  public void setTransformSource(String s) {
    fTransformationSource = s;
  }

  /**
   * Sets the transform output properties based on the key value pair
   * @param keys
   * @param values
   */
  public void setOutputProperties(String[] keys, String[] values) {
    if (keys == null)
      return;

    // values is indexed in step with keys, so it must be at least as long; a null keys array does
    // nothing.
    for (int i = 0; i < keys.length; i++)
      setOutputProperty(keys[i], values[i]);
  }

  public void setOutputProperty(String key, String value) {
    fOutputProperties.put(key, value);
  }

  public String getString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    String answer = null;

    // Bytes are decoded as UTF-8; any exception leaves answer null, while running out of memory
    // returns a fixed error element instead.
    try {
      transform(os);
      os.close();	
      answer = os.toString("UTF-8");
    } catch (Exception e) {
      Log.error(e);
    }
    catch(OutOfMemoryError oom) {
      Log.error(oom);
      answer = "<xmlutil error=\"OutOfMemory\"/>";
    }

    return answer;
  }

  /**
   * The string is first compressed and then Base64 encoded. 
   * 
   * @return String transformed string
   */
  public String getStringCompressed() {
    try {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      GZIPOutputStream gz = new GZIPOutputStream(bs);
      transform(gz);
      // The gzip stream is closed before the buffer is read so its trailer is written; the result
      // is Base64 text, or null on any failure.
      gz.close();
      return Base64.encode(bs.toByteArray());
    } catch (Exception e) {
      Log.error(e);
    }	
    return null;
  }

  /**
   * Writes the XML document to the output stream.
   * 
   */
  public void write(OutputStream out) {
    try {
      transform(out);
    } catch (Exception e) {
      Log.error(e);
    }
  }

  private void transform(OutputStream out) throws Exception {
      Transformer transformer = newTransformer();

      // Every stored property is applied to the fresh transformer before it runs.
      Iterator it = fOutputProperties.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        String value = (String) fOutputProperties.get(key);
        transformer.setOutputProperty(key, value);
      }
      
      transformer.transform(new DOMSource(fDocument), new StreamResult(out));
  }
  
  public static TransformerFactory getTransformerFactory() {
    // The property is read on every call, so a change takes effect at once; false builds a new
    // factory each time.
    if (GlideProperties.getBoolean(USE_THREAD_LOCAL, true)) {
      return fTransformerFactory.get();
    } else {
      return newTransformerFactory();
    }
  }
  
  private static TransformerFactory newTransformerFactory() {
    return TransformerFactory.newInstance();
  }
  
  public Transformer newTransformer() throws TransformerConfigurationException{
    return newTransformer0();
  }
  
  static boolean canHandleUTF16SurrogatePairs() {
    return XsltSerializerOutputProperties.canHandleUTF16SurrogatePairs();
  }

  private Transformer newTransformer0() throws TransformerConfigurationException{
    TransformerFactory factory = getTransformerFactory();
    // A nil source gives an identity transformer that copies the document unchanged; otherwise the
    // stylesheet text is compiled on each call.
    if (StringUtil.nil(fTransformationSource)){
      return factory.newTransformer();
    } else{
      return factory.newTransformer(new StreamSource(new StringReader(fTransformationSource)));
    }
  }
}
