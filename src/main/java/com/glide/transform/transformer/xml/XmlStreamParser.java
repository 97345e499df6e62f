/*
 * Finds where the region for an XPath-like path begins inside XML text by feeding characters to a
 * fragment parser and, on each start or end element, stepping a path matcher and recording the
 * outcome in a shared path context. Parser, context and matcher are rebuilt only when the
 * requested path differs from the previous call, so repeated calls with the same path reuse them.
 * The getters, objectIterator, isDone and isError read the context left by the last findPathValue
 * call, so they need one first. A path of one empty segment means the root and skips parsing.
 */
package com.glide.transform.transformer.xml;

import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;
import com.glide.transform.transformer.xml.util.XmlCharsUtils;
import com.glide.transform.transformer.xml.xpath.XPathMatcher;
import com.glide.transform.transformer.xml.xpath.XPathMatcher.CommandStatus;
import com.glide.transform.transformer.xml.xpath.XmlPathContext;
import com.glide.transform.transformer.xml.xpath.XmlPathContext.ObjectIterator;
import com.glide.transform.transformer.xml.xpath.XmlPathContext.Status;
import com.glide.transform.transformer.xml.xpath.command.DoubleSlashCommand;
import com.glide.transform.transformer.xml.xpath.command.IXPathCommand;
import com.glide.util.Log;

import java.util.Arrays;

public class XmlStreamParser {

    /**
     * Last parser event, or STATE_ERROR after a failure; isDone treats STATE_ERROR as done.
     */
    private XmlFragmentParserState fState;

    private String fError;

    private XmlPathContext fXmlPathContext;

    private XPathMatcher fXPathMatcher;

    private XmlFragmentParser fXmlFragmentsParser;

    /**
     * Path used by the last init; compared by value on each request to decide whether to rebuild
     * state.
     */
    private String[] fRequestPath;

    /**
     * Copied into the context only during init, so a new limit applies from the next rebuild; zero
     * until set.
     */
    private int fMaxElementSize;

    /**
     * What findPathValue returns when the path is not matched, the input ends, or parsing fails.
     */
    public static final int INDEX_NOT_FOUND = -1;
    public static final int PATH_NOT_FOUND = -2;

    /**
     * The root-only path never reaches the element loop, so it gets no matcher.
     */
    private void init(String[] path) {
        fRequestPath = path;
        fXmlFragmentsParser = new XmlFragmentParser();
        fXmlPathContext = new XmlPathContext(fXmlFragmentsParser);
        fXmlPathContext.setMaxElementSize(fMaxElementSize);
        if (!isRootOnlyPath()) {
            fXPathMatcher = new XPathMatcher(fRequestPath);
        }
    }

    /**
     * Find the value of the region for the path beginning at the given index in xml.
     *
     * @param xml The xml document to search
     * @param index Index of the first char to begin parsing from
     * @param path The XPath to look for
     *
     * @return The index just past the matched start element.  Otherwise, -1 if not found
     */
    public int findPathValue(CharSequence xml, int index, String[] path) {
        // A negative start index throws IllegalArgumentException before any state changes.
        validate(index);
        if (fRequestPath == null || !Arrays.equals(fRequestPath, path)) {
            init(path);
        }
        // Hands the text and start offset to the fragment parser, which the loop then pulls event
        // by event.
        fXmlFragmentsParser.feed(xml, index);

        if (isRootOnlyPath()) {
            return processRootOnlyPath(xml, index);
        }

        try {
            while (fXmlFragmentsParser.hasNext()) {
                fState = fXmlFragmentsParser.next();

                // Updated on every event, not only element events, so the context holds the depth
                // of whichever event ends the loop.
                fXmlPathContext.setContextDepth(fXmlFragmentsParser.getDepth());

                switch (fState) {
                    case EVENT_START_ELEMENT:
                        processStartElement(fXmlFragmentsParser, fXmlPathContext);
                        break;
                    case EVENT_END_ELEMENT:
                        processEndElement(fXmlFragmentsParser);
                        break;
                    // End of input means the path was never settled, which the status check below
                    // turns into INDEX_NOT_FOUND.
                    case STATE_END:
                        fXmlPathContext.setStatus(Status.COMPLETE);
                        break;
                    default:
                        break;
                }

                // READY means the target start tag matched; the result is one past its recorded
                // end offset, e.g. an end offset of 9 returns 10.
                if (fXmlPathContext.getStatus() == Status.READY) {
                    return fXmlPathContext.getEndIndex() + 1;
                }
                // COMPLETE comes from end of input or a self-closing match, which has no content
                // region, so both report not found.
                if (fXmlPathContext.getStatus() == Status.COMPLETE) {
                    return INDEX_NOT_FOUND;
                }
                // ERROR arises when the matcher has no command left for a start element.
                if (fXmlPathContext.getStatus() == Status.ERROR) {
                    fState = XmlFragmentParserState.STATE_ERROR;
                    error(Arrays.toString(fRequestPath) + " - path not found");
                    return INDEX_NOT_FOUND;
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            fState = XmlFragmentParserState.STATE_ERROR;
            error("XML parsing error - " + ex.getMessage());
            return INDEX_NOT_FOUND;
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * Returns the offset after skipping whitespace from index and sets the context to READY at
     * depth -1 named "/", so the getters report the root.
     */
    private int processRootOnlyPath(CharSequence xml, int index) {
        int returnValue = XmlCharsUtils.skipWhitespace(xml, index);
        fXmlPathContext.setStatus(Status.READY);
        fXmlPathContext.setContextDepth(-1);
        fXmlPathContext.setCurrentNodeName("/");
        return returnValue;
    }

    private boolean isRootOnlyPath() {
        return fRequestPath != null && fRequestPath.length == 1 && fRequestPath[0].equals("");
    }

    private void validate(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Index may not be less than zero: " + index);
        }
    }

    /**
     * Each start element consumes the matcher's next command; with none left the search ends in
     * ERROR.
     */
    private void processStartElement(XmlFragmentParser fragmentParser, XmlPathContext context) {
        IXPathCommand command = fXPathMatcher.nextCommand();
        if (command == null) {
            context.setStatus(Status.ERROR);
            return;
        }
        CommandStatus cmdStatus = command.execute(fragmentParser);

        if (cmdStatus == CommandStatus.SUCCEEDED) {
            context.setBeginIndex(fragmentParser.getStartingCharOffset());
            context.setEndIndex(fragmentParser.getEndingCharOffset());
            context.setCurrentNodeName(fragmentParser.getLocalName());

            // When markCommand returns true the context is settled: a self-closing tag has no
            // content so COMPLETE, otherwise READY.
            if (fXPathMatcher.markCommand()) {
                if (fragmentParser.isSelfClosingTag()) {
                    context.setStatus(Status.COMPLETE);
                } else {
                    context.setStatus(Status.READY);
                }
            }

            // Means we are trying to initialize a command after //
            if (command instanceof DoubleSlashCommand) {
                fXPathMatcher.updateCommandsDepth();
            }
        } else if (cmdStatus == CommandStatus.FAILED) {
            // findPathValue does not stop on PATH_NOT_FOUND, so scanning goes on to later
            // elements.
            context.setStatus(Status.PATH_NOT_FOUND);
        }
    }

    /**
     * Delegates to the context built by findPathValue and so needs a prior call.
     */
    public int getDepth() {
        return fXmlPathContext.getDepth();
    }

    public String getPathParentTag() {
        return fXmlPathContext.getCurrentNodeName();
    }

    public String getPathString() {
        return fXmlPathContext.getPathString();
    }

    public String[] getPath() {
        return fXmlPathContext.getPath();
    }

    public void setMaxElementSize(int maxElementSize) {
        fMaxElementSize = maxElementSize;
    }

    public ObjectIterator objectIterator() {
        return fXmlPathContext.childObjectIterator();
    }

    /**
     * Before any findPathValue call there is no context and this returns false.
     */
    public boolean isDone() {
        if (fState == XmlFragmentParserState.STATE_ERROR) {
            return true;
        }
        return fXmlPathContext == null ? false : fXmlPathContext.isDone();
    }

    /**
     * Reads only the context's flag; an exception caught in findPathValue sets fState but not this
     * flag, so it shows in isDone only.
     */
    public boolean isError() {
        return fXmlPathContext == null ? false : fXmlPathContext.isError();
    }

    /**
     * An end tag whose local name equals the current command's name resets that command; other end
     * tags leave the matcher unchanged.
     */
    private void processEndElement(XmlFragmentParser fragmentParser) {
        IXPathCommand command = fXPathMatcher.currentCommand();
        if (command.getName().equals(fragmentParser.getLocalName())) {
            fXPathMatcher.resetCurrentCommand();
        }
    }

    private void error(String message) {
        // Setting STATE_ERROR makes isDone return true from then on.
        fState = XmlFragmentParserState.STATE_ERROR;
        fError = "XmlStreamParser: " + message;
    }
}
