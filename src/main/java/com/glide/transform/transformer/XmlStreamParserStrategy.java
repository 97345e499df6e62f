/*
 * Pulls records one at a time from an XML input stream through an XMLStreamDocument built on the
 * first call. With a non-blank record path, each call yields the next node, starting at the first
 * child under that path and skipping comment nodes. With a blank path, it yields the first
 * non-comment child of the root selection. Once no node is left, the stream is closed and the
 * state becomes finished.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.XMLStreamDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class XmlStreamParserStrategy implements IStreamParserStrategy {
	private final String fRootPath;
	private InputStream fIs;
	private XMLStreamDocument fDoc;
	private Node fCurNode;
	private final boolean isListType;
	
	private StreamParserState fStreamState = StreamParserState.STREAM_PARSER_NOT_STARTED;
	
	private static final String ROOT_SELECTOR = "/";
	private static final String FIRST_CHILD_SELECTOR = "/*[1]";
	
	public XmlStreamParserStrategy(String recordPath) {
		this(null, recordPath);
	}
	
	public XmlStreamParserStrategy(ReadableByteChannel byteChannel, String recordPath) {
		fRootPath = recordPath;
		// A non-blank record path switches to list mode, where each node from the path's first
		// child onward is a record.
		isListType = StringUtils.isNotBlank(recordPath);
		
		fIs = null != byteChannel ? Channels.newInputStream(byteChannel) : null;
	}
	
	@Override
	public Object getNextObject() throws IOException {
		// The document is built from whatever fIs holds at the first call; later calls only
		// advance from the current node.
		if (fDoc == null) {
			fDoc = new XMLStreamDocument(fIs);
			fCurNode = fDoc.selectFirstNode(isListType ? (fRootPath + FIRST_CHILD_SELECTOR) : ROOT_SELECTOR);
		} else {
			fCurNode = fDoc.selectNextNode(fCurNode);
		}

		if (fCurNode == null) {
			fIs.close();
			fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
			return null;
		}
		
		fStreamState = StreamParserState.STREAM_PARSER_WHOLE;

		if (!isListType) {
			Node child = fCurNode.getFirstChild();
			// Skips comment children; when only comments remain, null is returned and the state
			// stays STREAM_PARSER_WHOLE.
			while (child.getNodeType() == Node.COMMENT_NODE) {
				child = child.getNextSibling();
				if (child == null) {
					return null;
				}
			}
			String res = child.toString();
			fCurNode = fDoc.selectNextNode();
			return res;
		} else {
			while (fCurNode.getNodeType() == Node.COMMENT_NODE) {
				fCurNode = fDoc.selectNextNode(fCurNode);
				if (fCurNode == null) {
					fIs.close();
					fStreamState = StreamParserState.STREAM_PARSER_FINISHED;
					return null;
				}
			}
			return fCurNode.toString();
		}
	}
	
	@Override
	public Object getNextObject(Object document) throws IOException {
		if(null != document && document instanceof String) {
			// The bytes use the platform default charset, and the new stream is read only if no
			// document has been built yet.
			fIs = new ByteArrayInputStream(((String) document).getBytes());
			return getNextObject();
		}
		return null;
	}
	
	// The selector is ignored; this returns the next object.
	@Override
	public Object getNextObjectSelect(String pathSelector) throws IOException {
		return getNextObject();
	}

	@Override
	public String getOutOfBandElement() throws TransformerException, IOException {
		return null;
	}
	
	@Override
	public StreamParserState getStreamState() {
		return fStreamState;
	}
}
