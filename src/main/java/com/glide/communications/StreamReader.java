package com.glide.communications;

import com.glide.io.CountingInputStream;
import com.glide.util.GlideProperty;
import com.glide.util.ICharsetConstants;
import com.glide.util.ICommonsProperties;
import com.glide.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Reads a whole stream up front, in memory or in a temp file once the size threshold is reached.
 * It can then be rewound and decoded with gzip or a charset later.
 */
public class StreamReader implements ICommonsProperties, IHTTPConstants, ICharsetConstants
{
	private static final GlideProperty fLogTraceInfo = new GlideProperty("glide.streamreader.debug");
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes.
	 */
	private static final int DEFAULT_IN_MEMORY_SIZE_THRESHOLD = 4 * 1024 * 1024;
	private static final String DEFAULT_CHARSET_FOR_CHARACTER_STREAMS = "UTF-8";
	private static final int GZIP_INPUTSTREAM_BUFFER_SIZE = 256*1024;
	private static final int OUR_INPUTSTREAM_BUFFER_SIZE = 256*1024;

	private int fInMemorySizeThreshold;
	private InputStream fRawInputStream;
	private InputStream fInputStream;
	private boolean fInputStreamIsGzipped; // based on Content-Encoding HTTP header value
	private boolean fIsGzipMagic; // based on content of stream starting with GZIP_MAGIC
	private String fContentType;
	private String fCharset=DEFAULT_CHARSET_FOR_CHARACTER_STREAMS;
	private File fTempFile; // non-null when the data is cached on disk
	private BufferedReader fReader;
	/**
	 * Stays -1 until a stream has been fully read.
	 */
	private int fBytesRead=-1;   

	/**
	 * StreamReader constructor.  A simple wrapper around the apache HttpMethod.
	 */
	public StreamReader(HttpMethod method) throws Exception {
		this(method, DEFAULT_IN_MEMORY_SIZE_THRESHOLD);
	}
	
	public StreamReader(HttpMethod method, int inMemorySizeThreshold)  throws Exception {
		fInMemorySizeThreshold = inMemorySizeThreshold;
		// A null method, or one whose request was never sent, has no response to read and is
		// rejected.
		if ( method != null && method.isRequestSent() ) {
			if (fLogTraceInfo.isTrue()) {
				Log.info("StreamReader: created for " + method.getName() + " method to "+ method.getPath());
				Log.info("StreamReader: status is "+ method.getStatusLine());
			}
			try {
				fullyReadStreamIntoMemoryOrDiskCache(method.getResponseBodyAsStream());
				setFieldsFromResponseHeaders(method);
			} catch ( Exception e ) {
				Log.warn(e);
				throw e;
			} finally {
				// Runs on success and failure. On success the body is already cached, so releasing
				// the connection loses nothing.
				method.releaseConnection();
			}
		} else {
			throw new IllegalArgumentException("Invalid HttpMethod argument in StreamReader constructor");
		}
	}
	
	public StreamReader(InputStream is, boolean isGzipped) {
		this(is, DEFAULT_IN_MEMORY_SIZE_THRESHOLD, DEFAULT_CHARSET_FOR_CHARACTER_STREAMS, isGzipped);
	}

	public StreamReader(InputStream is, int inMemorySizeThreshold, boolean isGzipped) {
		this(is, inMemorySizeThreshold, DEFAULT_CHARSET_FOR_CHARACTER_STREAMS, isGzipped);
	}

	/**
	 * Exceptions are logged and swallowed. fRawInputStream may then stay null, and getReader()
	 * throws.
	 */
	public StreamReader(InputStream is, int inMemorySizeThreshold, String charset, boolean isGzipped) {			
		try {
			fInMemorySizeThreshold = inMemorySizeThreshold;
			fCharset = charset;
			fInputStreamIsGzipped = isGzipped;

			fullyReadStreamIntoMemoryOrDiskCache(is);
		} catch ( Exception e ) {
			Log.warn(e);
		}
	}

	/**
	 * Set fields corresponding to HTTP header values (must be called *after* stream has been read in)
	 */
	@SuppressWarnings("deprecation")
	private void setFieldsFromResponseHeaders(HttpMethod method) {
		Header encodingHeader = method.getResponseHeader("Content-Encoding");
		// Substring match, so "x-gzip" also counts as gzip.
		if ( encodingHeader != null && encodingHeader.getValue().indexOf("gzip") >= 0 ) {
			// we probably need to wrap the underlying stream in a GZIPInputStream later
			fInputStreamIsGzipped = true;
		}

		Header contentTypeHeader = method.getResponseHeader("Content-Type");
		if ( contentTypeHeader != null ) {
			fContentType = contentTypeHeader.getValue();
		}

		// Replaces any charset given earlier. The cast requires an HttpMethodBase.
		fCharset = ((HttpMethodBase)method).getResponseCharSet();

		if (fLogTraceInfo.isTrue()) {
			Log.info("StreamReader: Content-Encoding header is " + (encodingHeader==null ? "null":encodingHeader.getValue()));
			Log.info("StreamReader: considering stream " + (fInputStreamIsGzipped ? "":"-NOT-") + " to be GZIPed");
			Log.info("StreamReader: Content-Type header is " + (contentTypeHeader==null ? "null":contentTypeHeader.getValue()));
			Log.info("StreamReader: getResponseCharset() returned " + fCharset + " - will use this charset for Reader");
		}
	}

	/**
	 * Read the entire HTTP response stream into cache (either memory or disk) before processing begins
	 * 
	 * @param is - inputstream to fully read in
	 * @throws IOException
	 */
	private void fullyReadStreamIntoMemoryOrDiskCache(InputStream is) throws IOException {
		// The threshold is also the buffer's initial capacity, so the default reserves 4 MiB per
		// reader.
		OutputStream out = new ByteArrayOutputStream(fInMemorySizeThreshold); // 1st pass assume stream will fit into memory
		CountingInputStream cis = new CountingInputStream(is);
		byte[] tmp = new byte[OUR_INPUTSTREAM_BUFFER_SIZE];
		int bytes=0;
		while ((bytes = cis.read(tmp)) != -1) {
			out.write(tmp, 0, bytes);		

			// switch to a disk cache if we hit our memory limit
			if ( out instanceof ByteArrayOutputStream && ((ByteArrayOutputStream)out).size() >= fInMemorySizeThreshold ) {
				fTempFile = File.createTempFile("temp", java.lang.Long.toString(System.currentTimeMillis()+hashCode()));
				if (fLogTraceInfo.isTrue()) {
					Log.info("StreamReader: created temp file " + fTempFile );
				}
				OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(fTempFile));

				byte[] byteArray = ((ByteArrayOutputStream)out).toByteArray();
				// The magic must be checked here, because the in-memory bytes are dropped after
				// the switch.
				fIsGzipMagic = isGZIPMagic(byteArray);
				fileOutputStream.write(byteArray);
				out = fileOutputStream;
			}
		}
		cis.close();
		fBytesRead = cis.getBytesRead();

		if (fLogTraceInfo.isTrue()) {
			Log.info("StreamReader: read " + fBytesRead + " bytes from stream" );
		}

		// Set the raw input stream and wrap it with GZIPInputStream if Content-Encoding: gzip
		// is set, it will be applied in getInputStream()
		// Keeping the raw stream unwrapped allows us to call rewind().
		if ( out instanceof ByteArrayOutputStream ) { 
			// little stream data was cached in memory
			byte[] byteArray = ((ByteArrayOutputStream)out).toByteArray();
			// Reached only when the stream stayed below the threshold, so the magic was not
			// checked yet.
			fIsGzipMagic = isGZIPMagic(byteArray);
			fRawInputStream = new ByteArrayInputStream(byteArray);
			if (fLogTraceInfo.isTrue()) {
				Log.info("StreamReader: created ByteArrayInputStream " + fRawInputStream.hashCode());
			}
		} else {
			// lots of stream data processed, create input stream from cached file instead
			out.flush();
			// The file must be flushed and closed before it is reopened, or buffered bytes would
			// be missing from the read.
			out.close();
			fRawInputStream = new BufferedInputStream(new FileInputStream(fTempFile));
			if (fLogTraceInfo.isTrue()) {
				Log.info("StreamReader: created FileInputStream " + fRawInputStream.hashCode() + " from temp file " + fTempFile);
			}
		}
	}

	/*
	 * check first 2 bytes of inputstream against GZIP magic value
	 */
	private boolean isGZIPMagic(byte[] bytes) {
		// Fewer than 2 bytes never match. 0x1f 0x8b are the first two bytes of the gzip format.
		return !(bytes.length < 2) ? 
				(bytes[0]==(byte) 0x1f) && (bytes[1]==(byte) 0x8b) : false;
	}

	/**
	 * Rewind the inputstream so that it can be read again from the beginning.
	 */
	public void rewind() throws Exception {
		if (fLogTraceInfo.isTrue() && fRawInputStream != null) {
			Log.info("StreamReader: rewinding input stream " + fRawInputStream.hashCode());
		}
		// Does nothing if no stream was read.
		if ( fRawInputStream != null ) {
			// File-backed data gets a fresh stream. Memory-backed data resets to position 0, since
			// no mark is ever set.
			if ( fTempFile != null ) {
				fRawInputStream = new BufferedInputStream(new FileInputStream(fTempFile));
				if (fLogTraceInfo.isTrue()) {
					Log.info("StreamReader: creating new input stream " + fRawInputStream.hashCode() + " from file " + fTempFile);
				}
			} else {
				((ByteArrayInputStream)fRawInputStream).reset();
			}
		}
	}


	/**
	 * Gets an input stream for this StreamReader.
	 * 
	 * Callers should wrap the returned stream in whatever BIS they choose. Callers
	 * should not close the stream themselves - StreamReader takes care of that.
	 * 
	 * Important caveat:  StreamReader only supports one input stream at a time.  In 
	 * other words, callers should not call this method and read the stream, and
	 * then call rewind, and start reading the stream again.  If they do, the behavior
	 * is undefined.  Use rewind() to reset state'ish if required.
	 * 
	 * @return - input stream for this StreamReader object
	 */
	public InputStream getInputStream() throws IOException {
		if ( fInputStreamIsGzipped ) {
			// Each call wraps the raw stream in a new GZIPInputStream, which reads the gzip header
			// at once. Calling this on a consumed stream can therefore throw.
			fInputStream = new GZIPInputStream(fRawInputStream, GZIP_INPUTSTREAM_BUFFER_SIZE); 
			if (fLogTraceInfo.isTrue()) {
				Log.info("StreamReader: wrapped raw input stream " + fRawInputStream.hashCode() + " in new GZIPInputStream " + fInputStream.hashCode()); 
			}
		} else {
			fInputStream = fRawInputStream;
		}
		return fInputStream;
	}
	
	/**
	 * Gets a buffered reader for the inputstream of this StreamReader.
	 * 
	 * Important caveat:  StreamReader only supports one input stream at a time.  In 
	 * other words, callers should not call this method and read the stream, and
	 * then call rewind, and start reading the stream again.  If they do, the behavior
	 * is undefined.  Use rewind() to reset state'ish if required.
	 * 
	 * On multiple calls of this method with the same underlying input stream, the creation
	 * of the GZIPInputStream can blow up, in which case the Reader needs to go based on
	 * the content.
	 * 
	 * @return - a BufferedReader that you can use to walk through the stream
	 * @throws Exception if something's amiss
	 */
	public BufferedReader getReader() throws Exception {
		if (fRawInputStream == null) {
			throw new Exception("Null inputstream in StreamReader.getReader()");
		}
		
		// we need to decide at this point if the underlying data is GZIP'ed, and if so,
		// wrap the stream in GZIPInputStream for decompression
		InputStream is = getInputStream();
		
		//if original stream starts with GZIP_MAGIC, unzip anyways
		if (fIsGzipMagic && !(is instanceof GZIPInputStream)) {
			// Applies only when the header did not already cause gzip wrapping, so the data is
			// never decompressed twice.
			Log.warn("StreamReader: stream starts with GZIP_MAGIC, considering stream to be GZIPed despite failure to see " +
					"Content-Encoding header");
			is = new GZIPInputStream(is, GZIP_INPUTSTREAM_BUFFER_SIZE);
		}
		// fCharset may be the response charset from the headers, not the default.
		fReader = new BufferedReader(new InputStreamReader(is,fCharset));
		if (fLogTraceInfo.isTrue()) {
			Log.info("StreamReader: created new BufferedReader " + fReader.hashCode()+ " with charset " + fCharset + " from input stream "+ is.hashCode());
		}
		return fReader;
	}
	
	/**
	 * Gets the number of bytes read by the input stream (for debug).
	 */
	public int getBytesRead() {
		return fBytesRead;
	}

	/**
	 * Gets the HTTP Content-Type for the data (only in the case of a reader...)
	 */
	public String getContentType(){
		return fContentType;
	}

	/**
	 * Explicitly closes all IO related to this stream reader.  Associated files
	 * are deleted (if possible), which expose a potential race condition in a
	 * multithreaded environment.
	 */
	public void close() {
		try {
			if ( fReader != null ) {
				fReader.close();
				fReader = null;
			}
			if ( fInputStream != null ) {
				fInputStream.close();
				fInputStream = null;
			}
			if ( fTempFile != null ) {
				// If deletion fails, the file is removed at JVM exit instead.
				if (!fTempFile.delete()) {
					fTempFile.deleteOnExit(); //fallback
				}
				fTempFile = null;
			}
		} catch ( IOException e) {
			Log.warn("IOException in StreamReader close(): " + e.toString());
		}
	}
}
