package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.InvalidPathException;
import com.glide.transform.transformer.exceptions.InvalidPathStructureException;
import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.GlideProperty;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Yields successive JSON values either from a byte channel or from a document supplied on the
 * first call. A record path narrows the values to those under that path. A cascaded strategy
 * shares its parent's reader and extracts one value at an element path.
 */
public class JsonStreamParserStrategy implements IStreamParserStrategy {

	/*
	 * Initial capacity of the String Builder buffer in which chars are accumulated.
	 */
	private static final int CHAR_BUFFER_INIT_SIZE = 2048;

	/*
	 * Maximum number of buffered characters; once the buffer has reached this size a
	 * RecordSizeTooLargeException is thrown, guarding against unbounded memory use
	 * on pathologically large records.
	 */		
	private static final String CHAR_BUFFER_MAX_SIZE_PROPERTY_NAME = "com.glide.transform.json.char_buffer_max_size";
	/**
	 * Defaults to 10,000,000 characters. The check runs before a read is appended, so the buffer
	 * can exceed the limit by up to one read.
	 */
	static final GlideProperty CHAR_BUFFER_MAX_SIZE_PROPERTY = new GlideProperty(CHAR_BUFFER_MAX_SIZE_PROPERTY_NAME, 10000000);
	
	
	/*
	 * Values of fBeginElementFound: element path not yet located, path located but its
	 * value not yet reached, and value start reached with its end still pending.
	 */
	private static final int NONE      = 0;
	private static final int THRESHOLD = 1;
	private static final int STRICT    = 2;
	
	/*
	 * Parser, object iterator and source channel
	 */
	private final JsonStreamParser    fParser;
	private JsonStreamParser.ObjectIterator fObjectIterator;
	private final ReadableByteChannel fByteChannel;
	
	/*
	 * String builder for accumulating streamed JSON text
	 */
	private StringBuilder      fJson          =  new StringBuilder(CHAR_BUFFER_INIT_SIZE);
	
	/*
	 * Path searching for Optionally Specified Structural Hierarchies and
	 * related state object(s) and values.
	 */
	private final String       fRecordPath;
	private final String[]     fParserPath;
	private boolean            fPathTargetLocated;
	private StreamParserState  fStreamState;
	private final CharsStreamReader fStreamReader;
	private final Charset      fCharset;
	private int                fCurrentIndex;
	private CharsStreamReader.CharsResult fResult;
	
	/**
	 * These members are used to indicate when the source buffer has been
	 * extended since the last stream read.  Also, to structurally locate
	 * a inner JSON object within the source stream.
	 */
	private final JsonStreamParserStrategy fCascadedParserStrategy;
	private boolean            fTargetElementLocated;
	private boolean            fBufferRefreshed;
	private final String       fElementPath;
	
	/**
	 * Progress of locating the element path in the stream; one of NONE, THRESHOLD or STRICT.
	 */
	private int                fBeginElementFound;
	
	
	/*
	 * True once processing has completed; for a cascaded strategy this also requires the
	 * parent strategy to have completed.
	 */
	private boolean            fAggregateCompletionState;
	
	/**
	 * Constructor for a general stream parsing strategy for determining JSON objects on transformation
	 * output streams. This Constructor defaults the character set to use the UTF-8 JAVA Encoding.
	 *  
	 * @param byteChannel The byte channel over which a stream of character data is expected
	 * @param recordPath An optional search path specifying the "next" JSON object structural location.
	 * @see   #JsonStreamParserStrategy(ReadableByteChannel, String, Charset)
	 * 
	 */
	public JsonStreamParserStrategy(ReadableByteChannel byteChannel, String recordPath) {
		// A null charset selects UTF-8 in the delegated constructor.
		this(byteChannel, recordPath, null);
	}
	
	/**
	 * Constructor for a general stream parsing strategy for determining JSON objects on transformation
	 * output streams.
	 *  
	 * @param byteChannel The byte channel over which a stream of character data is expected
	 * @param charset The character set used on stream creation; UTF-8 if null
	 * @param recordPath An optional search path specifying the "next" JSON object structural location.
	 * 
	 */
	public JsonStreamParserStrategy(ReadableByteChannel byteChannel, String recordPath, Charset charset) {
		super();
		
		fByteChannel = byteChannel;
		fCharset     = null == charset ? StandardCharsets.UTF_8 : charset;
		fRecordPath  = recordPath;
																
		// Without a record path, values are taken from the top level of the stream.
		if (null != fRecordPath) {
			try {
				fParserPath = JsonPathTokenizer.tokenize(recordPath);
			} catch (InvalidPathStructureException e) {
				throw new IllegalArgumentException("record path is not a valid JSON Path: " + recordPath, e);
			}
		} else {
			fParserPath = null;
		}
		
		fCascadedParserStrategy = null;
		fElementPath            = null;
		
		fStreamState  = StreamParserState.STREAM_PARSER_NOT_STARTED;

		fStreamReader = new CharsStreamReader(byteChannel, fCharset);
		fParser       = new JsonStreamParser();
		fCurrentIndex = 0;
		
		fAggregateCompletionState = false;
	}
	
	/** 
	 * Constructor for a cascaded (chained) strategy that reads from the same character stream
	 * as the given strategy and locates the value at the given element path.
	 *  
	 * @param jsonStreamParserStrategy A preexisting strategy on the same parent stream
	 * @param elementPath The path of the value to locate in the stream
	 * @throws IllegalArgumentException if the element path is empty or not a valid JSON path
	 * @see   #getOutOfBandElement()
	 * 
	 */
	public JsonStreamParserStrategy(JsonStreamParserStrategy jsonStreamParserStrategy, String elementPath) {
		super();
		
		// A cascaded strategy has no channel. Its getNextObject() therefore takes the document
		// branch and returns null when given no document.
		fByteChannel = null;
		fCharset     = null;
		fRecordPath  = null;
		
		if (StringUtil.notNil(elementPath)) {
			fElementPath = elementPath;
			try {
				fParserPath = JsonPathTokenizer.tokenize(elementPath);
			} catch (InvalidPathStructureException e) {
				throw new IllegalArgumentException("element path is not a valid JSON Path: " + elementPath, e);
			}
		} else {
			throw new IllegalArgumentException("element path must have a value");
		}
		
		// Reads go through the parent's reader. fillBuffer appends them here only when the parent
		// reports a refreshed buffer.
		fStreamReader = jsonStreamParserStrategy.fStreamReader;

		fCascadedParserStrategy = jsonStreamParserStrategy;

		fStreamState  = StreamParserState.STREAM_PARSER_NOT_STARTED;
		fParser       = new JsonStreamParser();
		fCurrentIndex = 0;
		fBeginElementFound = 0;
		fAggregateCompletionState = false;
	}
	
	@Override
	public String getNextObject() throws TransformerException, IOException {
		return getNextObject(null);
	}

	@Override
	public String getNextObject(Object document) throws TransformerException, IOException {
		if (null != fByteChannel) { 
			// In the WHOLE state no read is made, because the buffer may still hold further
			// complete values.
			if (fPathTargetLocated || null == fRecordPath) {
				if (StreamParserState.STREAM_PARSER_NOT_STARTED == fStreamState 
					|| StreamParserState.STREAM_PARSER_PARTIAL == fStreamState) {
					if (fillBuffer() == -1) {
						return null;
					}
				}
			} else if (!canLocatePathTarget()) {
				return null;
			}
			if (StreamParserState.STREAM_PARSER_NOT_STARTED == fStreamState) {
				fStreamState = StreamParserState.STREAM_PARSER_IN_PROGRESS;
			}
			
		} else if (null == document) {
			return null;
		} else if (StreamParserState.STREAM_PARSER_NOT_STARTED == fStreamState) {
			fStreamState = StreamParserState.STREAM_PARSER_IN_PROGRESS;
			/*
			 * Prepopulate the internal buffer (JSON)
			 */
			fJson.append(document);
			// For a document a missing path throws, while for a stream it yields null.
			if (null != fRecordPath && !canLocatePathTarget()) {
				throw new InvalidPathException("Could Not Locate in JSON Document: " + fRecordPath);
			}
		}
		// Created lazily, after the path has been located, so iteration starts on the trimmed
		// buffer.
		if (null == fObjectIterator) {
			fObjectIterator = fParser.getObjectIterator();
		}
		/**
		 * A negative child start index means the start of the current value has not been
		 * reached yet, e.g. because it spans multiple buffer reads.
		 */
		boolean valuePreviouslyNotReached = fObjectIterator.getChildStartIndex() < 0;
		
		/**
		 * Exclusive end index of the next complete child value, or negative if no value
		 * is complete within the buffer.
		 */
		int endOffset   = fObjectIterator.nextChild(fJson, fCurrentIndex);

		/**
		 * No values remain.  Without a record path, a document that is not an array is
		 * returned whole.
		 */
		if (fObjectIterator.isDone() && endOffset < 0) {
			fStreamState              = StreamParserState.STREAM_PARSER_FINISHED;
			fAggregateCompletionState = true;
			// The whole buffer is returned only without a record path and when the top-level value
			// was not an array.
			return null == fRecordPath && !fObjectIterator.finishedOnArray() ? fJson.toString(): null;
		}
		
		/**
		 * A value was partially read on an earlier call.
		 */
		if (fStreamState == StreamParserState.STREAM_PARSER_PARTIAL) {
			if (endOffset < 0) {
				/**
				 * End still not found; continue scanning from the end of the buffer after the next read.
				 */
				int startIndex = fObjectIterator.getChildStartIndex();
				if (valuePreviouslyNotReached && startIndex >= 0) {
					fJson.delete(0, startIndex);
				}
				fCurrentIndex = fJson.length();
				// Scanning resumes at the old end, so only characters appended by the next read
				// are examined.
				return null;
			}
			int beginIndex = 0;
			if (valuePreviouslyNotReached) {
				/**
				 * The value start was only reached during this call, so take it from the iterator;
				 * otherwise the value begins at index zero.
				 */
				beginIndex = fObjectIterator.getChildStartIndex();
			}
			String jsonBlock = fJson.substring(beginIndex, endOffset);
			// Deleting through endOffset rather than beginOffset also drops any text between
			// values.
			fJson.delete(0, endOffset);
			/**
			 * Drop the returned text, restart scanning at the beginning of the buffer and
			 * mark the value as whole.
			 */
			fCurrentIndex = 0;
			fStreamState  = StreamParserState.STREAM_PARSER_WHOLE;
			return jsonBlock;
		}
		
		int beginOffset = fObjectIterator.getChildStartIndex();
		
		if (endOffset < 0) {
			/**
			 * The value is incomplete; keep the buffer from its start (or nothing if it has not
			 * started yet), mark the state as partial and resume scanning at the buffer end.
			 */
			if (beginOffset >= 0) {
				// Moving the partial value to index 0 is why the PARTIAL branch above uses 0 as
				// its begin index.
				fJson.delete(0, beginOffset);
			} else {
				fJson.setLength(0);
			}
			fStreamState = StreamParserState.STREAM_PARSER_PARTIAL;
			fCurrentIndex = fJson.length();
			return null;
		}
		
		if (endOffset >= 0 && beginOffset >= 0) {
			/**
			 * At least one complete value has been found.  Return the substring value of the first.
			 * If there are more
			 * values, we will find them in subsequent calls.
			 */
			fStreamState = StreamParserState.STREAM_PARSER_WHOLE;
			String jsonBlock = fJson.substring(beginOffset, endOffset);
			/**
			 * Memory cleanup; delete the characters up the last correct
			 * value and re-adjust read [search] position pointer.
			 */
			fJson.delete(0, endOffset);
			fCurrentIndex = 0;
			return jsonBlock;
		}
		// Reached only with a complete end but no known start.
		fStreamState              = StreamParserState.STREAM_PARSER_FINISHED;
		fAggregateCompletionState = true;
		return null;
	}
	
	
	/**
	 * Query selectors are not supported for streams; the selector is ignored and the
	 * next object is returned.
	 */
	@Override
	public Object getNextObjectSelect(String pathSelector) throws TransformerException, IOException {
		return getNextObject();
	}

	/**
	 * Runs only before streaming has started. Returns false, with the buffer cleared, when the
	 * path is not in the text read so far.
	 */
	private boolean canLocatePathTarget() throws TransformerException, IOException {
		if (fByteChannel != null) { 
			if (StreamParserState.STREAM_PARSER_NOT_STARTED != fStreamState) {
				return false;
			}

			/*
			 * fill this up with enough data so the parser can locate the proper
			 * place in the input stream.
			 */
			if (fillBuffer() == -1) {
				/*
				 * Couldn't reach the path specified by the configuration
				 */
				throw new InvalidPathException("Could not find path in stream: " + fRecordPath);
			}
		}
		
        /*
         * We're ready to parse.  The internal buffer might be empty, but
         * that should be okay.  Parse from the beginning, since we don't
         * know where to start yet. fParserPath should not be NULL at this point.
         */
			
		int openIndex = fParser.findPathValue(fJson, 0, fParserPath);
        // Clearing means the next call searches only newly read text.
        if (openIndex < 0) {
                fJson.setLength(0);
                return false;
        }
        // After this, the path's value begins at index 0.
        fJson.delete(0, openIndex);
        // Later calls take the plain read path in getNextObject.
        fPathTargetLocated = true;
        return true;
	}
	
	
	
	/** 
	 * Locates the JSON value at the element path configured on construction of a cascaded
	 * strategy, reading from the stream shared with the parent strategy.
	 *
	 * @return the located value, or null if it is not (yet) available
	 * @see #getNextObject()
	 * @see #getNextObject(Object)
	 *
	 */
	@Override
	public String getOutOfBandElement() throws TransformerException, IOException {
		
		// Every call first reads, or takes the parent's read. End of stream before the value is
		// found throws.
		if (fillBuffer() == -1) {
			/*
			 * Couldn't reach the path specified by the configuration
			 */
			throw new InvalidPathException("Could not find path in stream: " + fElementPath);
		}
		
		/**
		 * Locate the value at the element path unless it has already been found
		 * or the parser is done.
		 */				
		if (!fTargetElementLocated && !fParser.isDone()) {
			int endOffset;
			int openIndex;
			// NONE: the path has not been seen yet.
			if (0 == fBeginElementFound) {
				/**
				 * Path not yet located: search for it from the current index.
				 */
				openIndex = fParser.findPathValue(fJson, fCurrentIndex, fParserPath);
		        if (openIndex < 0) {
	                /**
	                 * Path not in this buffer; discard it and finish once the parser is done.
	                 */
	                fJson.setLength(0);
	                if (fParser.isDone()) {
	                	fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
	                }
	                return null;
		        }
		        fJson.delete(0, openIndex);
				// An empty buffer means the path ended exactly at the buffer end, and its value
				// follows in a later read.
				if (fJson.length() > 0) {
					
					/**
					 * The path is at the start of the buffer; now reach its value.
					 */
					openIndex = fParser.strictValue(fJson, fCurrentIndex, fParserPath);
					if (openIndex < 0) {
						fJson.setLength(0);
						return null;
				        
					} else {
						int open = isContainerStart() ? 1 : 0;
						fJson.delete(0, openIndex - open);
						endOffset = fParser.currentValue(fJson, open);
					}
				} else {
					/**
					 * Path located at the end of the buffer; reach its value after the next read.
					 */
					fBeginElementFound = THRESHOLD;
					return null;
				}
			} else if (THRESHOLD == fBeginElementFound) { 
				/**
				 * We had found the path value and reached it on the next run; Now attempt to
				 * reach the value.
				 */
				openIndex = fParser.strictValue(fJson, fCurrentIndex, fParserPath);
				if (openIndex < 0) {
					fJson.setLength(0);
					return null;
				} else {
					int open = isContainerStart() ? 1 : 0;
					fJson.delete(0, openIndex - open);
					endOffset = fParser.currentValue(fJson, open);
				}
			} else {
				/**
				 * Value start reached earlier; keep looking for its end.
				 */
				endOffset = fParser.currentValue(fJson, fCurrentIndex);
			}
			if (endOffset < 0) {
				/**
				 * Value end not in the buffer yet; resume scanning at the buffer end after the next read.
				 */
				fBeginElementFound = STRICT;
				fCurrentIndex = fJson.length();
				return null;
			}
			/**
			 * Trim the buffer to the located value and return it.
			 */
			fJson.setLength(endOffset);
			fTargetElementLocated = true;

			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
			return fJson.toString();
		}
		fJson.setLength(0);
		return null;
	}

	/**
	 * True when the parser has just read the opening bracket of an object or array value, which is
	 * then kept as part of the value.
	 */
	private boolean isContainerStart() {
		return fParser.getState() == JsonStreamParser.STATE_OBJECT_START || fParser.getState() == JsonStreamParser.STATE_ARRAY_START;
	}

	@Override
	public StreamParserState getStreamState() {
		// A cascaded strategy reports IN_PROGRESS until its parent completes, so callers keep
		// driving it.
		return null == fCascadedParserStrategy || fCascadedParserStrategy.fAggregateCompletionState
				? fStreamState 
				: StreamParserState.STREAM_PARSER_IN_PROGRESS;
	}

	
	/**
	 * Returns the result of the last stream read, which cascaded strategies share.
	 * 
	 * @return result object with status and read data
	 */
	public CharsStreamReader.CharsResult getResult() {
		return fResult;
	}
	
	/**
	 * Returns -1 at end of stream, otherwise the read status. Throws RecordSizeTooLargeException
	 * when the buffer is already at the configured limit.
	 */
	private int fillBuffer() throws TransformerException, IOException {
		CharsStreamReader.CharsResult result;
		if (null == fCascadedParserStrategy) {
			result = fStreamReader.read();
			fBufferRefreshed = true;
		} else {
			// Complete only when the parent has completed and this strategy has located its value
			// or finished.
			fAggregateCompletionState = fCascadedParserStrategy.fAggregateCompletionState 
					&& (fTargetElementLocated || fStreamState == StreamParserState.STREAM_PARSER_FINISHED);
			
			// After the parent is done, a cascaded strategy still searching reads on its own,
			// provided the parent's last read has already been consumed.
			if (fCascadedParserStrategy.fAggregateCompletionState && !fTargetElementLocated 
					&& fStreamState != StreamParserState.STREAM_PARSER_FINISHED 
					&& !fCascadedParserStrategy.fBufferRefreshed) {
				result = fStreamReader.read();
				fBufferRefreshed = true;
			} else {
				result = fCascadedParserStrategy.getResult();
				fBufferRefreshed = fCascadedParserStrategy.fBufferRefreshed;
			}
		}
		if (result.getStatus() == -1) {
			fResult = result;
			return -1;
		}
		if (fJson.length() >= CHAR_BUFFER_MAX_SIZE_PROPERTY.getInt()) {
			throw new RecordSizeTooLargeException(CHAR_BUFFER_MAX_SIZE_PROPERTY.getInt());
		}
		fResult = result;
		if (null != fCascadedParserStrategy) {
			// Clearing the parent's flag keeps the same characters from being appended twice.
			if (fBufferRefreshed) {
				fJson.append(result.getCharsRead());
				fCascadedParserStrategy.fBufferRefreshed = false;
			}
		} else {
			fJson.append(result.getCharsRead());
		}
        return result.getStatus();
	}
}
