/*
 * Builds an XML document with a StAX writer while letting callers reserve places in it, whose
 * content is written later and out of order. All bytes land in a list of buffer segments kept in
 * document order. The main writer writes through a wrapper stream whose target segment can be
 * swapped. Each insertion, made by startDeferredElement or writeRaw(Document), flushes the main
 * writer, appends an inserted segment and a new following segment, and points the main writer at
 * the following one. If a start tag is still open at the split, flags on the neighbouring segments
 * move its closing '>' so the joined output stays well-formed. writeTo, getDocumentAsString and
 * getAsInputStream replay the segments in order, and close closes them all.
 */
package com.glide.communications;

import com.glide.sys.TransactionCancelledException;
import com.glide.util.GlideProperty;
import com.glide.util.ICharsetConstants;
import com.glide.util.Log;
import com.glide.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;

import org.codehaus.stax2.XMLOutputFactory2;
import org.codehaus.stax2.XMLStreamWriter2;
import org.w3c.dom.Document;

public class BufferedXMLStreamWriter implements ICharsetConstants
{
  /**
   * One factory shared by every instance. Deferred writers are also made from it after the
   * constructor has set namespace repairing on it, so those writers repair namespaces too.
   */
  private static final XMLOutputFactory2 fXmlOutputFactory     = (XMLOutputFactory2) XMLOutputFactory2.newInstance();
  
  /**
   * The same encoding is used to create every writer and to decode in getDocumentAsString, so the
   * two must stay equal.
   */
  private static final String          XMLSTREAMWRITER_CHAR_ENCODING = "UTF-8";
  
  private static final String  GLIDE_XML_STREAMWRITER_IN_MEMORY_THRESHOLD = "glide.xml.streamwriter.in.memory.threshold";
  
  /**
   * Initial buffer size of each segment, 4096 bytes.
   */
  private static final int     INITIAL_BYTEARRAY_SIZE       = 1024*4;
  private static final String  TEMP_FILE_PREFIX             = "sw_";
  private static final String  TEMP_FILE_SUFFIX             = ".tmp";

  /**
   * Set by the first endDocument call. It blocks a second endDocument and any later
   * writeRaw(String).
   */
  private boolean fIsFinished;
  /**
   * Set once by close; from then on writeTo throws IOException.
   */
  private boolean fIsClosed;
  
  private XMLStreamWriter2               fXmlStreamWriter;
  /* the output stream the main writer writes to; its underlying stream can be swapped */
  private WrappedOutputStream            fInitialWriterOutputStream;
  
  /* collects all the underlying streams, in document order */
  private ArrayList fStreams = new ArrayList();
  
  /**
   * Threshold passed to each segment as it is created, by default 262144 bytes (256 * 1024).
   * getInt() is called for each new segment, so a changed value affects only segments created
   * afterwards.
   */
  protected static final GlideProperty fInMemorySizeThreshold =
  	new GlideProperty(GLIDE_XML_STREAMWRITER_IN_MEMORY_THRESHOLD, String.valueOf(256*1024));

  /**
   * Overwritten by every failing call, including calls made through a DeferredElementReference. A
   * later success never clears it.
   */
  protected String fLastErrorMessage;
  /**
   * Holds only the main writer's last event. getNewOutputStream reads it to tell whether a start
   * tag is still open, and it is -1 after writeRaw(String).
   */
  protected int    fLastEvent;
    
  /**
   * Creates the first segment inside the wrapper, builds the main writer on the wrapper, and
   * registers that segment as the first entry of fStreams.
   */
  public BufferedXMLStreamWriter() {
    try
    {
      fInitialWriterOutputStream = new WrappedOutputStream(
      		INITIAL_BYTEARRAY_SIZE, fInMemorySizeThreshold.getInt(), 
      		TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
       
        
      // Set on the shared factory before the writer is created, so it applies to this writer.
      fXmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces",Boolean.TRUE);
      fXmlStreamWriter = (XMLStreamWriter2) fXmlOutputFactory.createXMLStreamWriter(fInitialWriterOutputStream, XMLSTREAMWRITER_CHAR_ENCODING);

      fStreams.add(fInitialWriterOutputStream.getUnderlyingOutputStream());
    }
    catch ( XMLStreamException e )
    {
      Log.error("Exception in BufferedXMLStreamWriter constructor", e);
    }
  }
  
  /**
   * Writes the contents of the buffer to the given OutputStream.
   * 
   * @param out
   * @return the total number of bytes written
   * @throws IOException
   */
  public int writeTo(OutputStream out) throws IOException
  {
  	// Concatenates the segments into out in list order and returns the sum of each segment's byte
  	// count after its replay. For example, segments of 10, 5 and 20 bytes return 35, plus one for
  	// each '>' a segment supplies.
  	if (fIsClosed) throw new IOException("Buffered XML stream is closed");
  	
  	int bytesWritten = 0;
    for (ListIterator it = fStreams.listIterator(); it.hasNext();)
    {
      DiskBackedBufferedOutputStream os = (DiskBackedBufferedOutputStream) it.next();
      os.writeTo(out);
      bytesWritten += os.getBytesWritten();
    }
    return bytesWritten;
  }
  
  /**
   * Gets the number of bytes in the (buffered) output stream
   * 
   * @return the number of bytes in the buffer
   */
  public int getSize()
  {
	// Sums each segment's getCount(), without replaying or flushing anything.
	int totalBytes = 0;
    for (ListIterator it = fStreams.listIterator(); it.hasNext();)
    {
      DiskBackedBufferedOutputStream os = (DiskBackedBufferedOutputStream) it.next();
      totalBytes += os.getCount();
    }
    
    return totalBytes;
  }

  /**
   * Idempotent: only the first call closes the segments and sets fIsClosed.
   */
  public void close() {
    if(fIsClosed)
      return;
  	
    fIsClosed = true;
	  for (ListIterator it = fStreams.listIterator(); it.hasNext();)
    {
	  DiskBackedBufferedOutputStream os = (DiskBackedBufferedOutputStream) it.next();
	  os.close();
    }
  }

  
  /**
   * This goes through all the internal DBOS's, writes out their contents into
   * a single ByteArrayOutputStream and returns a String based on that.
   */
  public String getDocumentAsString() throws IOException
  {
  	 // Replays every segment into memory and decodes the bytes with the same UTF-8 encoding the
  	 // writers use.
  	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	 writeTo(baos);
  	 return baos.toString(XMLSTREAMWRITER_CHAR_ENCODING);
  }
  
  public InputStream getAsInputStream() throws IOException
  {
  	// Returns at once. A new thread pumps writeTo into the pipe, and that thread blocks whenever
  	// the pipe's buffer is full until the caller reads.
  	PipedInputStream in = new PipedInputStream();
  	final PipedOutputStream out = new PipedOutputStream(in);
  	  		
  	new Thread(new Runnable()
  	{
  		@Override
  		public void run()
  		{
  	  		try 
  	  		{
  	  			writeTo(out);
  	  			out.flush();
  	  			// Closing the pipe lets the reader see end of stream after the last segment.
  	  			out.close();
  	  		}
  	  		catch ( Exception e )
  	  		{
				// The pipe is closed, so the reader sees the end of the stream. A cancelled
				// transaction is then rethrown and ends this thread. Other errors are only logged.
				try { out.close(); } catch ( IOException ce ) { }
				if ( e instanceof TransactionCancelledException ) throw (RuntimeException) e;
  	  			Log.warn(e);
  	  		}	
  		}
  	}).start();

  	return in;
  }
  
  public String getLastErrorMessage()
  {
    return fLastErrorMessage;
  }
  
  /**
   * Like the other public write methods, it returns true on success. On XMLStreamException it
   * stores the message in fLastErrorMessage, logs it and returns false.
   */
  public boolean startDocument()
  {
    try
    {
        fXmlStreamWriter.writeStartDocument();
        fLastEvent = XMLStreamConstants.START_DOCUMENT;
        return true;
    }
    catch ( XMLStreamException e )
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;
  }
  
  public boolean setDefaultNamespaceURI(String nsURI)
  {
    try
    {
    	// Writes nothing and leaves fLastEvent unchanged.
    	fXmlStreamWriter.setDefaultNamespace(nsURI);
    	return true;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    
    return false;
  }
  
  public boolean startElement(String tagName)
  {
    // The shared helpers record fLastEvent here because the writer passed in is the main writer.
    return streamStartElement(fXmlStreamWriter, tagName);
  }
  
  public boolean startElement(String prefix, String tagName, String nsURI)
  {
    return streamStartElement(fXmlStreamWriter, prefix, tagName, nsURI);
  }  

  public boolean addAttribute(String attrName, String value)
  {
    return streamAddAttribute(fXmlStreamWriter,attrName, value);
  }
 
  public boolean addValue(String value)
  {
    return streamAddValue(fXmlStreamWriter,value);
  }
  
  public boolean addValue(int value)
  {
    return streamAddValue(fXmlStreamWriter,value);
  }

    public boolean addElement(String tagName, String value)
  {
      return streamAddElement(fXmlStreamWriter,tagName,value);
  }
  
  public boolean addElement(String tagName, int value)
  {
    return streamAddElement(fXmlStreamWriter,tagName,value);
  }
  
    public boolean endElement()
  {
      return streamEndElement(fXmlStreamWriter);
  }
    
  public boolean endDocument()
  {
    try
    {
    	// fIsFinished is set before writeEndDocument, so a failed end still counts as finished and
    	// a retry returns false.
    	if (fIsFinished) return false;
    	
    	fIsFinished = true;
        fXmlStreamWriter.writeEndDocument();
        
        return true;
    }
    catch ( XMLStreamException e )
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;
  }
  
  /**
   * Serializes the DOM into a newly inserted segment, and the main writer carries on after it.
   * With writeDecl true, OMIT_XML_DECLARATION is "no", so the declaration is written. Any
   * exception, including one from the split itself, is logged and returns false without setting
   * fLastErrorMessage.
   */
  public boolean writeRaw(Document doc, boolean writeDecl) 
  {
  	try 
  	{
  		OutputStream os = getNewOutputStream();
  
  		String keys[] = { OutputKeys.OMIT_XML_DECLARATION };
  		String values[] = { writeDecl ? "no" : "yes" };
  		XMLUtil.writeStream(doc, os, keys, values);
  		// Only flushes: the segment stays open because close() later closes every segment in
  		// fStreams.
  		os.flush();
  	}
  	catch ( Exception e ) 
  	{
  		Log.warn(e);
  		return false;
  	}	
  	
  	return true;
  }
  
  public boolean writeRaw(String xml)
  {
  	try
  	{
        if ( fIsFinished ) return false;
  		
        // The text goes out unescaped, with only the invalid characters removed.
        fXmlStreamWriter.writeRaw(XMLUtil.removeInvalidChars(xml));
        fXmlStreamWriter.flush(); // un-hook writer from outputstream

        // -1 matches neither START_ELEMENT nor ATTRIBUTE, so a split right after raw text never
        // moves a '>'.
        fLastEvent = -1; // class cache of last writing event is no longer valid
        
        return true;
    }
    catch ( XMLStreamException e )
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;
  }
  
  /**
   * Inserts a new stream after the current one and moves the main writer
   * onto a further stream following it.
   * 
   * @return the inserted stream
   * @throws XMLStreamException
   */
  private OutputStream getNewOutputStream() throws XMLStreamException
  {
  	// After writeStartElement or writeAttribute the writer has not yet written the tag's '>'; it
  	// writes it just before the next output.
  	boolean startTagOpen = fLastEvent == XMLStreamConstants.START_ELEMENT || fLastEvent == XMLStreamConstants.ATTRIBUTE;
  	
  	// This flush must come before the redirect. Otherwise bytes still held in the writer would
  	// reach the following segment and appear after the inserted content.
  	fXmlStreamWriter.flush(); // un-hook writer from outputstream
  	
  	/* If the last event was a START_ELEMENT or ATTRIBUTE, the start tag is still open and its ">"
  	 * will only be written into the following stream. The current stream therefore
  	 * supplies the missing ">" and the following stream suppresses its extra one.
  	 */
  	
  	if (startTagOpen)
  	{
  		// Example: the main writer has written "<a" when a deferred element <b/> is inserted. On
  		// replay the current segment ends "<a>", the inserted one holds "<b/>", and the following
  		// segment's leading '>' is dropped.
  		fInitialWriterOutputStream.getUnderlyingOutputStream().setPrecedesDeferredElementStream();
  	}
  		
  	
  	// Only the caller's writer or serializer fills this segment; the main writer never touches it.
  	DiskBackedXMLOutputStream os = new DiskBackedXMLOutputStream(INITIAL_BYTEARRAY_SIZE, 
  			fInMemorySizeThreshold.getInt(), 
  			TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
  	
  	// Appending at the end puts the inserted segment right after everything written so far,
  	// because the main writer always writes into the last segment.
  	fStreams.add(os);
  	
  	/* the stream that the main writer continues on */
  	DiskBackedXMLOutputStream followingOs = new DiskBackedXMLOutputStream(INITIAL_BYTEARRAY_SIZE, 
  			fInMemorySizeThreshold.getInt(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
  	
  	if ( startTagOpen )
  	{
  		followingOs.setFollowsDeferredElementStream();
  	}
  	fStreams.add(followingOs);
  	
  	/* the wrapped outputstream that wraps the initial output stream can 
  	 * take another underlying output stream.
  	 */
  	fInitialWriterOutputStream.setUnderlyingOutputStream(followingOs);
  	
  	return os;
  }
  
  /**
   * Opens tagName in its own writer on the inserted segment and returns the reference, or null on
   * failure. The caller adds content, ends the element and calls the reference's close() to flush
   * it into the segment before the document is replayed.
   */
  public DeferredElementReference startDeferredElement(String tagName)
  {  
  	try
    {
  		OutputStream os = getNewOutputStream();
        // No start document is written here; this writer produces a fragment.
        XMLStreamWriter2 newWriter = (XMLStreamWriter2) fXmlOutputFactory.createXMLStreamWriter(os, XMLSTREAMWRITER_CHAR_ENCODING);
              
      	DeferredElementReference reference = new DeferredElementReference(newWriter, tagName);
      	reference.startElement(tagName);
      	
      	return reference;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return null;
  }
  
  /**
   * A segment that, on its first replay, can add a '>' after its bytes or drop the duplicate '>'
   * at its start.
   */
  private class DiskBackedXMLOutputStream extends DiskBackedBufferedOutputStream  
  {
  	private boolean fShouldSupplyMissingGT;
  	private boolean fShouldSuppressExtraGT;
  	
	public DiskBackedXMLOutputStream(int size, int threshold, String tmpFilePrefix, String tmpFileSuffix) 
	{
		super(size, threshold, tmpFilePrefix, tmpFileSuffix);
	}
	
	/* over-ridden methods first */
	@Override
	protected int copyStream(InputStream is, OutputStream out) throws IOException
	{
		int bytesWritten = 0;
		if(fShouldSuppressExtraGT)
		{
			is.read();
		}
		
        while ( ( count = is.read(getByteArray()) ) != -1 )
        {
      		out.write(getByteArray(),0,count);
      		bytesWritten +=count;
        }
        if(fShouldSupplyMissingGT)
  	    {
  		  out.write('>');
  		  bytesWritten++;
  	    }
        // The destination stays open: the segments after this one are written to it too.
        out.flush();
        
        return bytesWritten;
  	}
	
	@Override
	public synchronized void writeTo(OutputStream out) throws IOException
	{
		if (fIsClosed) throw new IOException("Buffered XML stream is closed");
		checkWriteError();
		
		// Only the first call applies the '>' adjustments; later calls go to writeToAgain.
		if ( fWriteToCalled )
		{
			writeToAgain(out);
			
			return;
		}
		fWriteToCalled = true;

		if (fTempFile == null) 
		{
	    	if(fShouldSupplyMissingGT)
	    	{
	    		// Appended through the superclass, so the '>' is part of the buffered bytes and of
	    		// size().
	    		super.write('>');
	    	}
			else
			if(fShouldSuppressExtraGT)
			{
				// In memory the duplicate '>' is overwritten with a space, keeping the length. The
				// document then gets one space of text where that '>' stood.
				getByteArray()[0] = ' ';
			}
			super.writeTo(out);
			// the bytes in memory: getCount() already gives fBytesWritten here
			fBytesWritten = size();
			
			return;
		}
    
	    // The file's writing stream is flushed and closed before it is read back, so every byte is
	    // in the file. It is set to null afterwards.
	    fOutputStream.flush();
	    fOutputStream.close();
	    fOutputStream = null;

	    InputStream is = new BufferedInputStream(new FileInputStream(fTempFile));
	    // The count includes the '>' adjustments made in copyStream.
	    fBytesWritten = copyStream(is,out);
	    is.close();
	}
	
	
	/* some public methods for our own. */
	public void setFollowsDeferredElementStream()
	{
		fShouldSuppressExtraGT = true;
	}
	
	public void setPrecedesDeferredElementStream()
	{
		fShouldSupplyMissingGT = true;
	}
  }
  
  /**
   * Forwards every call to a target segment that can be swapped. This lets the main StAX writer,
   * which holds one OutputStream for its lifetime, continue into each new following segment.
   */
  private class WrappedOutputStream extends OutputStream 
  {
  	private DiskBackedXMLOutputStream fCurrentOutputStream;
  	
  	public WrappedOutputStream(int size, int threshold, String tmpPrefix, String tmpSuffix) 
  	{
  		this(new DiskBackedXMLOutputStream(size, threshold, tmpPrefix, tmpSuffix));
  	}
  	
  	public WrappedOutputStream(DiskBackedXMLOutputStream dbos)
  	{
  		fCurrentOutputStream = dbos;
  	}
  	
  	public void setUnderlyingOutputStream(DiskBackedXMLOutputStream dbos)
  	{
  		fCurrentOutputStream = dbos;
  	}
  	
  	public DiskBackedXMLOutputStream getUnderlyingOutputStream()
  	{
  		return fCurrentOutputStream;
  	}
  	
	@Override
	public void write(int i) throws IOException {
		fCurrentOutputStream.write(i);
	}
	@Override
	public void write(byte[] b) throws IOException {
		fCurrentOutputStream.write(b);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		fCurrentOutputStream.write(b, off, len);
	}
	@Override
	public void flush() throws IOException {
		fCurrentOutputStream.flush();
	}
	@Override
	public void close() throws IOException {
		// Closes only the current target, not earlier segments.
		fCurrentOutputStream.close();
	}
	
  }
  
  /**
   * Writes into one inserted segment. It shares fLastErrorMessage with the enclosing writer;
   * fLastEvent records the main writer's events only.
   */
  public class DeferredElementReference
  {
    protected XMLStreamWriter2 fStreamWriter;
    protected String           fTagName;

    public DeferredElementReference(XMLStreamWriter2 sr, String tagName)
    {
      fStreamWriter = sr;
      fTagName = tagName;
    }
    
    public boolean addValue(String value)
    {
	  return streamAddValue(fStreamWriter,value);
    }
    
    public boolean addValue( int value )
    {
      return streamAddValue(fStreamWriter,value);
    }   
    
    public boolean startElement(String tagName)
    {
      return streamStartElement(fStreamWriter, tagName);
    }
    
    public boolean startElement(String prefix, String tagName, String uri)
    {
      return streamStartElement(fStreamWriter, prefix, tagName, uri);
    }
     
    public boolean addElement(String tagName, String value)
    {
      return streamAddElement(fStreamWriter,tagName,value);
    }
    
    public boolean endElement()
    {
      return streamEndElement(fStreamWriter);
    }
    
    public boolean close()
    {
      try
      {
        // only flushes; the underlying stream stays part of the buffered document
        fStreamWriter.flush();
        return true;
      }
      catch (XMLStreamException e)
      {
        fLastErrorMessage = e.getMessage();
        Log.warn(e);
      }
      return false;
    }
    
    public String getLastErrorMessage()
    {
      return fLastErrorMessage;
    }   
  }
  
  /**
   * Each helper records fLastEvent only when sr is the main writer, so deferred writers never
   * change the open-tag check.
   */
  protected boolean streamStartElement(XMLStreamWriter2 sr, String tagName)
  {
    try
    {
      sr.writeStartElement(tagName);      
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.START_ELEMENT;
      return true;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false; 
  }
  
  protected boolean streamStartElement(XMLStreamWriter2 sr, String prefix, String tagName, String nsURI)
  {
    try
    {
      sr.writeStartElement(prefix, tagName, nsURI);      
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.START_ELEMENT;
      return true;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false; 
  }

  /**
   * Writes start tag, text and end tag; for example ("id", "7") gives <id>7</id>. If the start tag
   * fails, it returns false before any text is written.
   */
  protected boolean streamAddElement(XMLStreamWriter2 sr, String tagName, String value)
  {
    try
    {
      sr.writeStartElement(tagName);
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
      return false;
    }
    streamWriteCharacters(sr,value);
    try
    {
      sr.writeEndElement();
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.END_ELEMENT;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
      return false;
    }
    
    return true;
  }  
  
 
  protected boolean streamAddAttribute(XMLStreamWriter2 sr, String attrName, String attrValue)
  {
    try
    {
      // A null value becomes empty, so ("x", null) writes x="".
      if ( attrValue == null ) attrValue = "";
      sr.writeAttribute(attrName, attrValue);
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.ATTRIBUTE;
      return true;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;
  }
  
  /**
   * The int goes through Integer.toString, so -5 is written as "-5".
   */
  protected boolean streamAddElement(XMLStreamWriter2 sr, String tagName, int value)
  {
    return streamAddElement(sr,tagName,Integer.toString(value));
  }

  protected boolean streamAddValue(XMLStreamWriter2 sr, String value)
  {
    return streamWriteCharacters(sr,value);
  }
  
  protected boolean streamAddValue(XMLStreamWriter2 sr, int value)
  {
    return streamAddValue(sr,Integer.toString(value));
  }
  
  protected boolean streamEndElement(XMLStreamWriter2 sr)
  {
    try
    {
    	sr.writeEndElement();
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.END_ELEMENT;
      return true;
    }
    catch ( XMLStreamException e )
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;
  }
  
  protected boolean streamWriteCharacters(XMLStreamWriter2 sr, String value)
  {
    try
    {
      // A null value writes nothing and returns true. fLastEvent keeps its previous value, so an
      // open start tag is still seen as open.
      if ( value == null )
        return true;
          
      sr.writeCharacters(XMLUtil.removeInvalidChars(value));
      if (sr == fXmlStreamWriter) fLastEvent = XMLStreamConstants.CHARACTERS;
      return true;
    }
    catch (XMLStreamException e)
    {
      fLastErrorMessage = e.getMessage();
      Log.warn(e);
    }
    return false;  
  }
}
