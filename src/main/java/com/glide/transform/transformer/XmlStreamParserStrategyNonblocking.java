package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.IncompleteStructureException;
import com.glide.transform.transformer.exceptions.InvalidPathException;
import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.transform.transformer.xml.XmlStreamParser;
import com.glide.transform.transformer.xml.exceptions.ElementSizeTooLargeException;
import com.glide.transform.transformer.xml.util.XmlNamespaceClipper;
import com.glide.transform.transformer.xml.xpath.XmlPathContext;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Parses XML records incrementally, chunk by chunk, returning each child of the record path as a
 * namespace-clipped string. A null return with state PARTIAL means the record is not complete yet.
 * FINISHED means there is no more input.
 */
public class XmlStreamParserStrategyNonblocking implements IStreamParserStrategy{
		
	int CHAR_BUFFER_INIT_SIZE = 2048;
			
	String CHAR_BUFFER_MAX_SIZE_PROPERTY_NAME = "com.glide.transform.xml.char_buffer_max_size";
	/**
	 * Limit in characters for one element and for the buffered chunk. Exceeding either raises
	 * RecordSizeTooLargeException.
	 */
	GlideProperty CHAR_BUFFER_MAX_SIZE_PROPERTY = new GlideProperty(CHAR_BUFFER_MAX_SIZE_PROPERTY_NAME, 10_000_000);
	
	private static final String PATH_SEPARATOR = "/";
	private static final String ROOT_SELECTOR = "/";
	
	protected final XmlStreamParser fParser;
	protected XmlPathContext.ObjectIterator fObjectIterator;
    
	protected String fRecordPath; // The path from which to start parsing objects in a document
    protected final ReadableByteChannel fByteChannel;
	
    protected String[] fParserPath;
	protected StreamParserState fStreamState;
	
	/**
	 * Characters buffered from the stream and the current parse position within them.
	 */
	protected StringBuilder fChunk = new StringBuilder(CHAR_BUFFER_INIT_SIZE);
	/**
	 * Shared by a parent and its cascaded parsers, so each chunk is read once and handed on.
	 */
	private final CharsStreamReader fStreamReader;
	private int fCurrentIndex;
	private CharsStreamReader.CharsResult fResult;
	
	/** Used for cascaded strategies that share the stream reader of a parent parser. **/ 
	private final XmlStreamParserStrategyNonblocking fCascadedParserStrategy; // The parent parser, null for a top-level parser
	private final String fElementPath; // The path of the element a cascaded parser looks for
	
	/**
	 * Set once a cascaded parser has returned its element. After that, getOutOfBandElement returns
	 * null.
	 */
	private boolean fTargetElementLocated;
	/**
	 * True while the last chunk read has not yet been appended by a cascaded parser. The cascaded
	 * parser clears it on the parent.
	 */
	private boolean fBufferRefreshed;
	/**
	 * Set on a parent when its parser is done. Set on a cascaded parser once the parent is done
	 * and this parser has finished.
	 */
	private boolean fAggregateCompletionState;
	private XPath fXPathNextMatching = XPathFactory.newInstance().newXPath();

	/**
	 * Readies this parser for input from a {@link ReadableByteChannel}, decoded as UTF-8,
	 * and a path for locating and parsing elements.
	 * 
	 * @param byteChannel a ReadableByteChannel with UTF-8 encoded data for parsing
	 * @param recordPath a path to the location within the stream to begin parsing
	 */
	public XmlStreamParserStrategyNonblocking(final ReadableByteChannel byteChannel, final String recordPath) {
		this(byteChannel, recordPath, null);
	}
	
	/**
	 * Readies this parser for input from a {@link ReadableByteChannel} and a path for locating and parsing elements.
	 * 
	 * @param byteChannel a ReadableByteChannel with data in the given charset
	 * @param recordPath a path to the location within the stream to begin parsing
	 * @param charset the charset of the data, UTF-8 when null
	 */
	public XmlStreamParserStrategyNonblocking(final ReadableByteChannel byteChannel, final String recordPath,
			final Charset charset) {
		fByteChannel = byteChannel;
		fParserPath = xpathAsArray(recordPath);
		fStreamState = StreamParserState.STREAM_PARSER_NOT_STARTED;
		fStreamReader = new CharsStreamReader(byteChannel, ObjectUtils.defaultIfNull(charset, StandardCharsets.UTF_8));
		fParser = new XmlStreamParser();
		fParser.setMaxElementSize(CHAR_BUFFER_MAX_SIZE_PROPERTY.getInt());
		fCascadedParserStrategy = null;
		fElementPath = null;
		fAggregateCompletionState = false;
	}
	
	/**
	 * Sets up a cascaded parser that has no byte channel of its own but shares the stream reader
	 * of the given parent parser and looks for the element at the given path.
	 * 
	 * @param xmlStreamParserStrategy the parent parser.
	 * @param elementPath the path of the element to locate; must have a value.
	 */
	public XmlStreamParserStrategyNonblocking(final XmlStreamParserStrategyNonblocking xmlStreamParserStrategy, final String elementPath) {
		fByteChannel = null;
		fRecordPath = null;
		// A nil path throws instead of defaulting to the root as the other constructor does.
		if (StringUtil.notNil(elementPath)) {
			fParserPath = xpathAsArray(elementPath);
			fElementPath = elementPath;
			fStreamState = StreamParserState.STREAM_PARSER_NOT_STARTED;
			fStreamReader = xmlStreamParserStrategy.fStreamReader;
			fCascadedParserStrategy = xmlStreamParserStrategy;
			fParser = new XmlStreamParser();
			fAggregateCompletionState = false;
		}else{
			throw new IllegalArgumentException("element path must have a value");
		}
	}
	
	/**
	 * Once the parser is done, every call returns null and marks the state FINISHED.
	 */
	@Override
	public Object getNextObject() throws TransformerException, IOException  {
		if(fParser.isDone()) {
			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
			fAggregateCompletionState = true;
			return null;
		}
		
		try {
			// Input is read only when the last chunk is used up (NOT_STARTED or PARTIAL). A -1
			// status there means the stream ended inside the structure.
			if ((fStreamState == StreamParserState.STREAM_PARSER_NOT_STARTED || fStreamState == StreamParserState.STREAM_PARSER_PARTIAL)
				&& fByteChannel != null && fillBuffer() == -1) {
				throw new IncompleteStructureException("Stream ended prior to locating element path " + fElementPath + " or the normal completion of parser."
						+ " This is likely caused by an incomplete structure or a premature end of stream.");
			}
	
			switch (fStreamState) {
			case STREAM_PARSER_NOT_STARTED:
				// -1 means the path was not reached in this chunk: the chunk is dropped and the
				// next call reads more. -2 means the path cannot be found.
				fCurrentIndex = fParser.findPathValue(fChunk, 0, fParserPath);
				if (fCurrentIndex == -1) {
					fChunk.setLength(0);
					return null;
				} else if (fCurrentIndex == -2) {
					throw new InvalidPathException("Could not find path in stream: " + fRecordPath);
				}

				fStreamState = StreamParserState.STREAM_PARSER_IN_PROGRESS;
				fObjectIterator = fParser.objectIterator();
				// Step back one so the iterator starts at the path value.
				fCurrentIndex--;
				// Fall through
			case STREAM_PARSER_WHOLE:
			case STREAM_PARSER_PARTIAL:
			case STREAM_PARSER_IN_PROGRESS:
				// -1 means the chunk ended inside a child: drop it and refill on the next call.
				// Otherwise the next call resumes one past the returned index.
				fCurrentIndex = fObjectIterator.nextChild(fChunk, fCurrentIndex + 1);
				if (fCurrentIndex == -1) {
					fChunk.setLength(0);
					fStreamState = StreamParserState.STREAM_PARSER_PARTIAL;
				} else {
					fStreamState = StreamParserState.STREAM_PARSER_WHOLE;
					return XmlNamespaceClipper.clipNamespace(fObjectIterator.getElement());
				}
	
			// FINISHED, and PARTIAL arriving here, return null.
			default:
			}
		} catch(ElementSizeTooLargeException e) {
			// The element limit is reported as a record size error.
			throw new RecordSizeTooLargeException(e.getMaxSize());
		}
		return null;
	}
	
	@Override
	public Object getNextObjectSelect(String pathSelector) throws TransformerException, IOException {
		// Like getNextObject, but only children matching pathSelector are returned.
		if(pathSelector == null || pathSelector.isEmpty()) {
			// Act like getNextObject
			return getNextObject();
		}
		
		if(fParser.isDone()) {
			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
			fAggregateCompletionState = true;
			return null;
		}
		
		try {
			if ((fStreamState == StreamParserState.STREAM_PARSER_NOT_STARTED || fStreamState == StreamParserState.STREAM_PARSER_PARTIAL)
				&& fByteChannel != null && fillBuffer() == -1) {
				throw new IncompleteStructureException("Stream ended prior to locating element path " + fElementPath + " or the normal completion of parser."
						+ " This is likely caused by an incomplete structure or a premature end of stream.");
			}
	
			switch (fStreamState) {
			case STREAM_PARSER_NOT_STARTED:
				fCurrentIndex = fParser.findPathValue(fChunk, 0, fParserPath);
	
				if (fCurrentIndex == -1) {
					fChunk.setLength(0);
					return null;
				}
	
				else if (fCurrentIndex == -2) {
					throw new InvalidPathException("Could not find path in stream: " + fRecordPath);
				}
	
				fStreamState = StreamParserState.STREAM_PARSER_IN_PROGRESS;
				fObjectIterator = fParser.objectIterator();
				// Step back one so the iterator starts at the path value.
				fCurrentIndex--;
				// Fall through
			case STREAM_PARSER_WHOLE:
			case STREAM_PARSER_PARTIAL:
			case STREAM_PARSER_IN_PROGRESS:
				fCurrentIndex = fObjectIterator.nextChildSelect(fChunk, fCurrentIndex + 1, pathSelector);
				if (fCurrentIndex == -1) {
					fChunk.setLength(0);
					fStreamState = StreamParserState.STREAM_PARSER_PARTIAL;
				} else {
					fStreamState = StreamParserState.STREAM_PARSER_WHOLE;
					return XmlNamespaceClipper.clipNamespace(fObjectIterator.getElement());
				}
	
			default:
			}
		}catch(ElementSizeTooLargeException e) {
			throw new RecordSizeTooLargeException(e.getMaxSize());
		}
		return null;
	}
	
    @Override
    public Object getNextObject(Object document) throws TransformerException, IOException {
        if (null != document && document instanceof String) {
            // Appended rather than replaced, so text left from earlier calls is parsed first.
            fChunk.append(document);
            return getNextObject();
        }
        return null;
    }

	/**
	 * Finds the element at this parser's path once. Unlike getNextObject, it reads on every call.
	 */
	@Override
	public String getOutOfBandElement() throws TransformerException, IOException {
		if (fillBuffer() == -1) {
			throw new IncompleteStructureException("Stream ended prior to locating element path " + fElementPath + " or the normal completion of parser."
					+ " This is likely caused by an incomplete structure or a premature end of stream.");
		}

		if(fTargetElementLocated || fParser.isDone()) {
			fChunk.setLength(0);
			return null;
		}

		switch (fStreamState) {
		case STREAM_PARSER_NOT_STARTED:
			fCurrentIndex = fParser.findPathValue(fChunk, 0, fParserPath);
			// Not found in this chunk. The state goes to FINISHED only if the parser has ended.
			if (fCurrentIndex == -1) {
				fChunk.setLength(0);
				if(fParser.isDone()) {
					fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
				}
				return null;
			}

			fStreamState = StreamParserState.STREAM_PARSER_IN_PROGRESS;
			fObjectIterator = fParser.objectIterator();
			// Step back one so the iterator starts at the path value.
			fCurrentIndex--;
			// Fall through
		case STREAM_PARSER_IN_PROGRESS:
			fCurrentIndex = fObjectIterator.nextChild(fChunk, fCurrentIndex + 1);
			if (fCurrentIndex == -1) {
				fChunk.setLength(0);
			} else {
				// Marks the element as found so later calls return null, and reports FINISHED once
				// the parent completes.
				fTargetElementLocated = true;
				fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
				return XmlNamespaceClipper.clipNamespace(fObjectIterator.getElement());
			}
		// WHOLE and PARTIAL are not used here and return null.
		default:
		}
		return null;
	}
    
    private String[] xpathAsArray(String path) {
    	// Null, empty or "/" mean the root and give [""]. "/a/b" gives ["a","b"]. Also sets
    	// fRecordPath.
    	if(path==null || path.equals("") || path.equals("/")) {
    		fRecordPath = "/";
    		return new String[] {""};
    	}
    	
    	// Validate XPath Expression
    	XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
    	
    	// Compiling only checks the expression. An error is logged and the path is still split.
    	try {
    		xPath.compile(path);
    	}catch(XPathExpressionException e) {
    		Log.error(e);
    	}
    	
    	fRecordPath = path;
    	String[] pathSegs = path.split(PATH_SEPARATOR);
    	return Arrays.copyOfRange(pathSegs, 1, pathSegs.length);
    }
    
    @Override
	public StreamParserState getStreamState() {
    	// A cascaded parser reports "in progress" while its parent has not completed
    	if(null != fCascadedParserStrategy) {
    		if(!fCascadedParserStrategy.fAggregateCompletionState) {
    			return StreamParserState.STREAM_PARSER_IN_PROGRESS;
    		}else {
    			// Once the parent has completed, return the state for this parser.
    			return fStreamState;
    		}
		// This is a top-level parser, return state for this parser.
    	}else {
    		return fStreamState;
    	}
	}

    /**
     * Cascaded parsers read this to reuse the parent's chunk.
     */
    public CharsStreamReader.CharsResult getResult() {
		return fResult;
	}

	/**
	 * Returns the read status, -1 at end of stream. A cascaded parser reuses the parent's result
	 * and reads itself only after the parent completes without a fresh chunk.
	 */
	private int fillBuffer() throws TransformerException, IOException {
		CharsStreamReader.CharsResult result;
		
		// Top-level parser reading from its ReadableByteChannel
		if(null == fCascadedParserStrategy) {
			result = fStreamReader.read();
			fBufferRefreshed = true;
		}
		
		// Cascaded parser
		else {
			// Complete only when the parent is complete and this parser has found its element or
			// finished.
			fAggregateCompletionState = fCascadedParserStrategy.fAggregateCompletionState && (fTargetElementLocated || (fStreamState==StreamParserState.STREAM_PARSER_FINISHED));
			
			// Once the parent has completed without refreshing its buffer and this parser is not finished, read the next chunk directly
			if(fCascadedParserStrategy.fAggregateCompletionState && !fTargetElementLocated && (fStreamState!=StreamParserState.STREAM_PARSER_FINISHED) && !fCascadedParserStrategy.fBufferRefreshed) {
				result = fStreamReader.read();
				fBufferRefreshed = true;
			}
			// Otherwise reuse the parent's last result and buffer state
			else {
				result = fCascadedParserStrategy.getResult();
				fBufferRefreshed = fCascadedParserStrategy.fBufferRefreshed;
			}
		}
		
		// At end of stream, fResult keeps the previous read and nothing is appended.
		if (result.getStatus() == -1) {
			return -1;
		}
		
		// Checked before appending, so the buffer can exceed the limit by one chunk. With a limit
		// of 10_000_000, a buffer at 9_999_999 still takes another chunk.
		if (fChunk.length() >= CHAR_BUFFER_MAX_SIZE_PROPERTY.getInt()) {
			throw new RecordSizeTooLargeException(CHAR_BUFFER_MAX_SIZE_PROPERTY.getInt());
		}
		
		fResult = result;
		
		// A cascaded parser appends only a freshly read buffer and marks it consumed on the parent.
		// A top-level parser always appends what it read.
		if(null != fCascadedParserStrategy) {
			if(fBufferRefreshed) {
				fChunk.append(result.getCharsRead());
				// Clearing the parent's flag keeps the same chunk from being appended twice.
				fCascadedParserStrategy.fBufferRefreshed = false;
			}
		}else {
			fChunk.append(result.getCharsRead());
		}
		
		return result.getStatus();
	}
}
