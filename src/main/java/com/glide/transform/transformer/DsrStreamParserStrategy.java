package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.RecordSizeTooLargeException;
import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * DsrStreamParserStrategy is a implementation of the StreamParserStrategy interface for
 * delimiter separated record (dsr) data
 */
public class DsrStreamParserStrategy implements IStreamParserStrategy {

	private static final int SEQUENCE_NOT_FOUND = -1;
	private static final int START_OF_SEQUENCE = 0;
	private static final int CHAR_LENGTH = 1;
	/**
	 * Char 0 means no escape character.
	 */
	private static final char NULL = 0;

	private StreamParserState fStreamState;
	private StringBuilder fInternalBuffer;
	private String fDelimiter;
	private String fQuotingString;
	// Char giving character to escape quotation marks
	private char fQuotingEscapeChar;
	private CharsStreamReader fStreamReader;
	/**
	 * The scan position in fInternalBuffer is kept between calls so text already examined is not
	 * searched again; it is shifted back whenever a record is removed.
	 */
	private int fParsedIndex;
	/**
	 * True while the scan position lies inside an opened quote; delimiters found there are
	 * ignored.
	 */
	private boolean fBufferQuoted;

	// Constructors
	public DsrStreamParserStrategy(String delimiter) {
		this(null, delimiter, null, NULL, null);
	}

	public DsrStreamParserStrategy(ReadableByteChannel byteChannel, String delimiter) {
		this(byteChannel, delimiter, null, NULL, null);
	}

	public DsrStreamParserStrategy(String delimiter, Charset charset) {
		this(null, delimiter, null, NULL, charset);
	}

	public DsrStreamParserStrategy(ReadableByteChannel byteChannel, String delimiter, Charset charset) {
		this(byteChannel, delimiter, null, NULL, charset);
	}

	public DsrStreamParserStrategy(ReadableByteChannel byteChannel, String delimiter, String quotingString,
			char quotingEscapeChar) {
		this(byteChannel, delimiter, quotingString, quotingEscapeChar, null);
	}

	public DsrStreamParserStrategy(ReadableByteChannel byteChannel, String delimiter, String quotingString,
			char quotingEscapeChar, Charset charset) {
		fDelimiter = delimiter;
		// Without a channel, input arrives only through getNextObject(Object); without a charset,
		// UTF-8 is used.
		fStreamReader = (byteChannel == null ? null
				: new CharsStreamReader(byteChannel, 4096, charset == null ? StandardCharsets.UTF_8 : charset));
		fInternalBuffer = new StringBuilder(4096);
		fStreamState = StreamParserState.STREAM_PARSER_NOT_STARTED;
		fQuotingString = quotingString;
		fQuotingEscapeChar = quotingEscapeChar;

		// A conflict is only reported, and construction continues.
		if (delimiter != null && quotingString != null) {
			if (delimiter.contains(quotingString) || quotingString.contains(delimiter)) {
				System.err.println("Delimiter and quote mark are conflicting");
			}
		}

	}

	/**
	 * A null return can mean end of stream, more input needed (PARTIAL) or an empty record, so
	 * callers check getStreamState.
	 */
	@Override
	public Object getNextObject() throws TransformerException, IOException {
		switch (fStreamState) {
		case STREAM_PARSER_FINISHED:
			return null;
		// Falls through on purpose: the first call reads once and then parses as for WHOLE.
		case STREAM_PARSER_NOT_STARTED:
			readStream();
		// After a whole record the buffer may already hold the next one, so parse without reading.
		case STREAM_PARSER_WHOLE:
			break;
		case STREAM_PARSER_PARTIAL:
			readStream();
			return parseDsr();
		default:
			System.err.println("Invalid stream parser state");
			return null;
		}
		return parseDsr();
	}

	@Override
	public Object getNextObject(Object document) throws TransformerException, IOException {
		// With a channel, the passed document is ignored.
		if (fStreamReader != null)
			return getNextObject();
		if (!(document instanceof String))
			return null;
		// FINISHED is never set here; a final record without a trailing delimiter comes out only
		// through getNextObject(), which marks the stream finished when no reader exists.
		fInternalBuffer.append(document);
		return parseDsr();
	}

	private void readStream() throws IOException, RecordSizeTooLargeException {
		if (fStreamReader == null) {
			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
			return;
		}
		CharsStreamReader.CharsResult newContent = fStreamReader.read();
		// A status of -1 ends the stream; text left in the buffer is still returned by parseDsr.
		if (newContent.getStatus() == -1) {
			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
		} else {
			fInternalBuffer.append(newContent.getCharsRead());
		}
	}

	private Object parseDsr() {
		if (fStreamState == StreamParserState.STREAM_PARSER_FINISHED) {
			// At the end, the remainder is one last record even without a delimiter or a closing
			// quote.
			if (fInternalBuffer.length() > 0) {
				String lastRecord = fInternalBuffer.toString();
				fInternalBuffer.setLength(0);
				return lastRecord;
			} else
				return null;
		}

		int delimiterIndex = findDelimiterIndex();
		if (delimiterIndex == SEQUENCE_NOT_FOUND) {
			fStreamState = StreamParserState.STREAM_PARSER_PARTIAL;
			return null;
		}

		// Quoting strings and escape chars stay in the returned record text.
		CharSequence newRecord = fInternalBuffer.subSequence(START_OF_SEQUENCE, delimiterIndex);
		fInternalBuffer.delete(START_OF_SEQUENCE, delimiterIndex + fDelimiter.length());
		if (fStreamState != StreamParserState.STREAM_PARSER_FINISHED)
			fStreamState = StreamParserState.STREAM_PARSER_WHOLE;
		// fParsedIndex is relative to the buffer start, so shift it back by the
		// removed record and delimiter
		fParsedIndex -= (newRecord.length() + fDelimiter.length());
		// After the shift fParsedIndex is 0, since it pointed just past the removed delimiter. Two
		// adjacent delimiters give an empty record, returned as null.
		return newRecord.length() > 0 ? newRecord : null;
	}

	/*
	 * Finds the next delimiter that is not inside a quoted section, starting at fParsedIndex.
	 * Cases: 1 - No delimiters or quotes present, 2 - Inside a quoted section,
	 * 3 - Quote appears before the delimiter, 4 - Delimiter found outside quotes
	 */
	private int findDelimiterIndex() {
		// With no delimiter nothing is split, and all input comes out as one record at the end.
		if (fDelimiter == null)
			return SEQUENCE_NOT_FOUND;

		int quoteIndex = fQuotingString != null ? findUnescapedSequenceIndex(fQuotingString, fParsedIndex, fQuotingEscapeChar) : SEQUENCE_NOT_FOUND;
		if (fBufferQuoted) {
			// If the buffer is quoted and we don't find a closing quote then this is a partial stream
			if (quoteIndex == SEQUENCE_NOT_FOUND) {
				fParsedIndex = Math.max(fInternalBuffer.length() + 1 - fQuotingString.length(), fParsedIndex);
				return SEQUENCE_NOT_FOUND;
			} else { // But if we do we can change the buffer quotation state to false and look for the next delimiter
				fParsedIndex = quoteIndex + fQuotingString.length();
				fBufferQuoted = false;
				return findDelimiterIndex();
			}
		}
		// Escape char 0 here means the escape character protects only quotes, never delimiters.
		int delimiterIndex = findUnescapedSequenceIndex(fDelimiter, fParsedIndex, (char) 0);

		// Case for partial stream when we're in unquoted state
		if (quoteIndex == SEQUENCE_NOT_FOUND && delimiterIndex == SEQUENCE_NOT_FOUND) {
			// Backing off by the longest marker length minus one finds a marker split across two
			// reads: a buffer of length 10 with delimiter "\r\n" resumes at 9.
			fParsedIndex = Math.max((fInternalBuffer.length() + 1 - Math.max(fDelimiter.length(),
					fQuotingString == null ? 0 : fQuotingString.length())), fParsedIndex);
			return SEQUENCE_NOT_FOUND;
		}
		// Case when an unescaped quote opens before the next delimiter
		else if (quoteIndex != SEQUENCE_NOT_FOUND && (delimiterIndex == SEQUENCE_NOT_FOUND || quoteIndex <= delimiterIndex)) {
			fBufferQuoted = true;
			fParsedIndex = quoteIndex + fQuotingString.length();
			return findDelimiterIndex();
		} else {
			fParsedIndex = delimiterIndex + fDelimiter.length();
			return delimiterIndex;
		}
	}

	/**
	 * This calls indexOf on the internal buffer of the stream parser to find a sequence and validates that the index returned by indexOf is not escaped by an
	 * escape character. If it is valid, then it returns the valid index, otherwise it makes recursive calls (searching past the escaped index) until it either
	 * reaches a valid index or no valid index is found and returns SEQUENCE_NOT_FOUND.
	 * 
	 * @param sequence to look for in the internal buffer
	 * @param indexToContinue to start looking after previously unvalidated index
	 * @param escapeMark escape character for the sequence, or 0 (NULL) for no escaping
	 * @return index for valid sequence delimiter or SEQUENCE_NOT_FOUND
	 */
	private int findUnescapedSequenceIndex(String sequence, int indexToContinue, char escapeMark) {
		// With escape '\' and buffer a\"b", the quote at 2 follows '\', so the search resumes at 3
		// and returns 4. Only the single preceding char is checked, and each escaped hit adds one
		// recursion level.
		int unverifiedDelimiterIndex = fInternalBuffer.indexOf(sequence, indexToContinue);
		if (escapeMark == 0 || unverifiedDelimiterIndex == SEQUENCE_NOT_FOUND || unverifiedDelimiterIndex == START_OF_SEQUENCE
				|| fInternalBuffer.charAt(unverifiedDelimiterIndex - CHAR_LENGTH) != escapeMark)
			return unverifiedDelimiterIndex;
		else
			return findUnescapedSequenceIndex(sequence, unverifiedDelimiterIndex + 1, escapeMark);
	}

	@Override
	public String getOutOfBandElement() throws TransformerException, IOException {
		// This format has no out-of-band elements.
		return null;
	}

	@Override
	public StreamParserState getStreamState() {
		return fStreamState;
	}

	@Override
	public Object getNextObjectSelect(String pathSelector) throws TransformerException, IOException {
		// The selector is ignored.
		return getNextObject();
	}

}
