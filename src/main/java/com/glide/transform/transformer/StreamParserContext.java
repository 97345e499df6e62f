package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;

import java.io.IOException;

/**
 * Forwards every call to the strategy given at construction. The strategy is not checked for null,
 * so a null strategy fails only on first use.
 */
public class StreamParserContext {
	private final IStreamParserStrategy fStreamParserStrategy;

	public StreamParserContext(IStreamParserStrategy streamParserStrategy) {
		this.fStreamParserStrategy = streamParserStrategy;
	}

	public Object getNextObject() throws TransformerException, IOException {
		return fStreamParserStrategy.getNextObject();
	}

	/**
	 * Given an object, returns the next object found in the document, starting from the point following the given
	 * object. Delegates to the stream parser strategy.
	 * 
	 * @param object
	 *            The starting point in the document at which to fetch the next object.
	 * @return The next object in the document, following the provided starting point.
	 */
	public Object getNextObject(Object object) throws TransformerException, IOException {
		return fStreamParserStrategy.getNextObject(object);
	}

	public Object getNextObjectSelect(String pathSelector) throws TransformerException, IOException {
		return fStreamParserStrategy.getNextObjectSelect(pathSelector);
	}

	public StreamParserState getStreamState() {
		return fStreamParserStrategy.getStreamState();
	}

}
