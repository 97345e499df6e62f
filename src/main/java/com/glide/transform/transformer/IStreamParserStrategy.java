package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.IOException;

/**
 * 
 * IStreamParserStrategy is an interface that governs the walking of a data stream using a record or document-based method
 *
 */
public interface IStreamParserStrategy {
	/**
	 * A null result need not mean the end; getStreamState tells whether parsing has finished.
	 */
	public Object getNextObject() throws TransformerException, IOException;

	/**
	 * DsrStreamParserStrategy ignores the chunk when it reads from a channel.
	 */
	public Object getNextObject(Object nextChunk) throws TransformerException, IOException;

	public Object getNextObjectSelect(String pathSelector) throws TransformerException, IOException;

	public String getOutOfBandElement() throws TransformerException, IOException;

	public StreamParserState getStreamState();
}
