/*
 * Walks XML that arrives in fragments through an XmlFragmentParser and cuts out one child element
 * at a time below a context depth, reporting progress through a Status. The outer context holds
 * the shared state: status, current node name, context depth, size limit, the stack of open
 * element names and the last error. An ObjectIterator, handed out only while the status is READY,
 * feeds each fragment to the parser, handles start, character and end events, and collects the
 * text of the current child in a buffer across fragments. nextChild yields every child in order,
 * while nextChildSelect first tests each child's start tag against a path selector through
 * XPathMatcher and skips those that fail. Callers read getElement once the status is READY or
 * COMPLETE.
 */
package com.glide.transform.transformer.xml.xpath;

import com.glide.transform.transformer.exceptions.InvalidStructureException;
import com.glide.transform.transformer.xml.exceptions.ElementSizeTooLargeException;
import com.glide.transform.transformer.xml.parser.XmlFragmentParser;
import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;
import com.glide.transform.transformer.xml.xpath.command.DoubleSlashCommand;
import com.glide.transform.transformer.xml.xpath.command.IXPathCommand;
import com.glide.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class XmlPathContext {

    /**
     * Predefined status of the extraction process.
     */
    public static enum Status {
        /**
         * Initial state after construction; childObjectIterator refuses to create an iterator
         * until a caller moves the status to READY.
         */
        STARTED,
        /**
         * A whole child has been collected in the buffer and can be read with getElement.
         */
        READY,
        IN_PROGRESS,
        /**
         * The end tag of the element whose children are iterated has been reached.
         */
        COMPLETE,
        ERROR,
        PATH_NOT_FOUND
    }

    /**
     * Parser shared with the inner iterator, which feeds it fragments and reads its events, depth
     * and offsets.
     */
    private XmlFragmentParser fXmlFragmentParser;
    /**
     * The value "/" marks the document-root case, where the first start tag seen becomes the
     * parent and its end tag ends the walk.
     */
    private String fCurrentNodeName;
    private Status fStatus;
    /**
     * These outer indices are only set and read through the accessors; the iterator keeps its own
     * begin and end indices with the same names.
     */
    private int fEndIndex;
    private int fBeginIndex;
    /**
     * A value of zero or below turns the size check in appendToElement off.
     */
    private int fMaxElementSize;
    // represents the depth for the object being processed.
    private int fContextDepth;
    /**
     * Stays null until an iterator is created, which is why the path getters check for null.
     */
    private Deque<String> fElementStack;
    private String fError;

    /**
     * The status starts as STARTED, so childObjectIterator returns null until setStatus(READY) is
     * called.
     */
    public XmlPathContext(XmlFragmentParser xmlFragmentsParser) {
        this.fXmlFragmentParser = xmlFragmentsParser;
        this.fStatus = Status.STARTED;
    }

    public void setContextDepth(int depth) {
        this.fContextDepth = depth;
    }

    public void setStatus(Status status) {
        this.fStatus = status;
    }

    public void setEndIndex(int endIndex) {
        this.fEndIndex = endIndex;
    }

    public int getEndIndex() {
        return this.fEndIndex;
    }

    public Status getStatus() {
        return this.fStatus;
    }

    public void setBeginIndex(int index) {
        this.fBeginIndex = index;
    }

    /**
     * The stored int is widened to long on return.
     */
    public long getBeginIndex() {
        return this.fBeginIndex;
    }

    /**
     * Counts only open elements that were not self-closing, since self-closing tags are never
     * pushed; returns 0 before any iterator exists.
     */
    public int getDepth() {
        return fElementStack != null && !fElementStack.isEmpty()
                ? fElementStack.size()
                : 0;
    }

    /**
     * push adds at the head, so the stack holds the innermost name first; descendingIterator
     * reverses that, e.g. pushing "root" then "item" yields "/root/item".
     */
    public String getPathString() {
        if (fElementStack != null && !fElementStack.isEmpty()) {
            StringBuilder pathBuilder = new StringBuilder();
            fElementStack.descendingIterator()
                    .forEachRemaining(e -> pathBuilder.append("/" + e));
            return pathBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Unlike getPathString this keeps deque order, innermost first, e.g. {"item", "root"}; with no
     * open elements it returns one empty segment.
     */
    public String[] getPath() {
        return fElementStack != null && !fElementStack.isEmpty()
                ? fElementStack.toArray(new String[fElementStack.size()])
                : new String[] { "" };
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.fCurrentNodeName = currentNodeName;
    }

    public String getCurrentNodeName() {
        return this.fCurrentNodeName;
    }

    /**
     * PATH_NOT_FOUND, READY and IN_PROGRESS all count as not done.
     */
    public boolean isDone() {
        return (this.fStatus == Status.ERROR) ||
               (this.fStatus == Status.COMPLETE);
    }

    public boolean isError() {
        return this.fStatus == Status.ERROR ? true : false;
    }

    public void setMaxElementSize(int maxElementSize) {
        this.fMaxElementSize = maxElementSize;
    }

    /**
     * Each new iterator replaces the element stack, so the path getters reflect only the most
     * recently created iterator.
     */
    public ObjectIterator childObjectIterator() {
        if (fStatus != Status.READY) {
            return null;
        }

        return new ObjectIterator(fCurrentNodeName);
    }

    public class ObjectIterator {

        /**
         * Offsets into the current fragment; -1 means from the start of the fragment or up to its
         * last character, as resolved by getChildStartIndex and getChildEndIndex.
         */
        private int fBeginIndex;
        private int fEndIndex;
        private XmlFragmentParserState fState;
        /**
         * Element whose children are iterated; while it is "/" the first start tag seen is adopted
         * as the parent.
         */
        private String fParentNode;
        private String fCurrentNode;
        /**
         * Collects the current child across calls, so a child split over fragments comes out
         * whole.
         */
        private StringBuilder fElement;
        /**
         * Set when the child at the selection depth passed the selector; it survives between calls
         * so a matched child can continue in the next fragment.
         */
        private boolean matched;

        public ObjectIterator(String currentNode) {
            fParentNode = currentNode;
            fCurrentNode = currentNode;
            XmlPathContext.this.fElementStack = new ArrayDeque<>();
            fElement = new StringBuilder();
        }

        /**
         * Splitting "/a/b" gives {"", "a", "b"} and dropping the first entry leaves {"a", "b"};
         * null, "" and "/" give a single empty segment.
         */
        private String[] xpathAsArray(String path) {
            if (path == null || path.equals("") || path.equals("/")) {
                return new String[] { "" };
            }

            String[] pathSegs = path.split("/");
            return Arrays.copyOfRange(pathSegs, 1, pathSegs.length);
        }

        /**
         * Returns the offset in this fragment where a matched child ends, or -1 when more input is
         * needed, the parent closed, or an error occurred. A fresh XPathMatcher is built on every
         * call.
         */
        public int nextChildSelect(CharSequence xmlFragment, int index,
                String pathSelector) {
            XmlPathContext.this.fXmlFragmentParser.feed(xmlFragment,
                    index);
            fBeginIndex = -1;
            fEndIndex = -1;

            String[] selector = xpathAsArray(pathSelector);
            XPathMatcher fXPathMatcher = new XPathMatcher(selector);
            try {
                // The buffer is cleared only when the previous call delivered a child; when a
                // child is still IN_PROGRESS, text gathered from earlier fragments is kept.
                if (XmlPathContext.this.fStatus == Status.READY) {
                    fElement.setLength(0);
                }
                XmlPathContext.this.fStatus = Status.IN_PROGRESS;
                while (XmlPathContext.this.fXmlFragmentParser.hasNext()) {
                    fState = XmlPathContext.this.fXmlFragmentParser.next();
                    switch (fState) {
                    case EVENT_START_ELEMENT:
                        processStartElementSelect(XmlPathContext.this.fXmlFragmentParser,
                                fXPathMatcher);
                        break;
                    case EVENT_CHARACTERS:
                        processCharacters(XmlPathContext.this.fXmlFragmentParser);
                        break;
                    case EVENT_END_ELEMENT:
                    case STATE_END:
                        processEndElementSelect(
                                XmlPathContext.this.fXmlFragmentParser, fXPathMatcher);
                        break;
                    }
                    // COMPLETE in the "/" root case still returns an end offset, because there the
                    // closed document element is itself the result.
                    if (XmlPathContext.this.fStatus == Status.READY
                            || (XmlPathContext.this.fStatus == Status.COMPLETE
                                    && XmlPathContext.this.fCurrentNodeName.equals("/"))) {
                        return getChildEndIndex();
                    }
                    if (XmlPathContext.this.fStatus == Status.ERROR
                            || XmlPathContext.this.fStatus == Status.COMPLETE) {
                        return -1;
                    }
                }
            } catch (Exception e) {
                Log.error(e);
                error("Error parsing xml: " + e.getMessage());
            }
            if (matched) {
                // only when the selected node matched in the currently fed input
                processEndOfCurrentInput();
            }

            return -1;
        }

        /**
         * Parsing starts at index, so when no child starts in this fragment, the slice kept for a
         * child carried over from an earlier fragment also begins there.
         */
        public int nextChild(CharSequence xmlFragment, int index)
                throws InvalidStructureException {
            XmlPathContext.this.fXmlFragmentParser.feed(xmlFragment,
                    index);
            fBeginIndex = index;
            fEndIndex = -1;

            return nextChild();
        }

        private int nextChild(CharSequence xmlFragment)
                throws InvalidStructureException {
            return nextChild(xmlFragment, 0);
        }

        /**
         * Same event loop as nextChildSelect without selector tests; when the fragment runs out
         * before a child is finished, processEndOfCurrentInput saves the rest for the next call.
         */
        private int nextChild() {
            try {
                if (XmlPathContext.this.fStatus == Status.READY) {
                    fElement.setLength(0);
                }
                XmlPathContext.this.fStatus = Status.IN_PROGRESS;
                while (XmlPathContext.this.fXmlFragmentParser.hasNext()) {
                    fState = XmlPathContext.this.fXmlFragmentParser.next();
                    switch (fState) {
                    case EVENT_START_ELEMENT:
                        processStartElement(XmlPathContext.this.fXmlFragmentParser);
                        break;
                    case EVENT_CHARACTERS:
                        processCharacters(XmlPathContext.this.fXmlFragmentParser);
                        break;
                    case EVENT_END_ELEMENT:
                    case STATE_END:
                        processEndElement(XmlPathContext.this.fXmlFragmentParser);
                        break;
                    }
                    if (XmlPathContext.this.fStatus == Status.READY
                            || (XmlPathContext.this.fStatus == Status.COMPLETE
                                    && XmlPathContext.this.fCurrentNodeName.equals("/"))) {
                        return getChildEndIndex();
                    }
                    if (XmlPathContext.this.fStatus == Status.ERROR
                            || XmlPathContext.this.fStatus == Status.COMPLETE) {
                        return -1;
                    }
                }
            } catch (Exception e) {
                Log.error(e);
                error("Error parsing xml: " + e.getMessage());
            }
            processEndOfCurrentInput();
            return -1;
        }

        /**
         * When the parser stopped inside a start tag at the context depth, the kept slice is moved
         * back to that tag's first character so the partial tag is not lost. The rest of the input
         * is appended unless the parser sits just after a closed tag at the context depth.
         */
        private void processEndOfCurrentInput() {
            if (XmlPathContext.this.fXmlFragmentParser.isInBeginTag() &&
                XmlPathContext.this.fXmlFragmentParser.getDepth() == XmlPathContext.this.fContextDepth) {
                fBeginIndex = XmlPathContext.this.fXmlFragmentParser.getStartingCharOffset();
            }
            if (!XmlPathContext.this.fXmlFragmentParser.isAfterTagClose() ||
                XmlPathContext.this.fXmlFragmentParser.getDepth() != XmlPathContext.this.fContextDepth) {
                // include the rest of the current input
                appendToElement();
            }
        }

        /**
         * The slice is inclusive at both ends, e.g. begin 10 and end 24 add 15 characters; the
         * limit applies to the whole accumulated buffer, not to one slice.
         */
        private void appendToElement() {
            fElement.append(XmlPathContext.this.fXmlFragmentParser.getCurrentInput()
                    .subSequence(getChildStartIndex(),
                            getChildEndIndex() + 1));
            if (fMaxElementSize > 0 && fElement.length() > fMaxElementSize) {
                throw new ElementSizeTooLargeException(fMaxElementSize);
            }
        }

        /**
         * Text lying directly inside the parent at the context depth, before any child element has
         * started, is delivered as a child of its own with status READY.
         */
        private void processCharacters(XmlFragmentParser parser) {
            if ((fCurrentNode != null && fCurrentNode.equals(fParentNode)) &&
                    parser.getDepth() == XmlPathContext.this.fContextDepth) {
                XmlPathContext.this.fStatus = Status.READY;
                fBeginIndex = parser.getStartingCharOffset();
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            }
        }

        public int getChildStartIndex() {
            if (fBeginIndex == -1) {
                return 0;
            }
            return fBeginIndex;
        }

        /**
         * With fEndIndex unset and an input of 100 characters this resolves to 99, the last
         * character.
         */
        public int getChildEndIndex() {
            if (fEndIndex == -1) {
                return XmlPathContext.this.fXmlFragmentParser.getInputSize()
                        - 1;
            }
            return fEndIndex;
        }

        /**
         * Calling this too early does more than return null: it switches the whole context to
         * ERROR.
         */
        public String getElement() {
            if (XmlPathContext.this.fStatus != Status.READY
                    && XmlPathContext.this.fStatus != Status.COMPLETE) {
                error("getElement() - Method call not allowed at this stage");
                return null;
            }
            return fElement.toString();
        }

        /**
         * A non-self-closing tag at one level below the context depth starts a new child, while a
         * self-closing one there is a complete child at once and ends the call with READY.
         */
        private void processStartElement(
                XmlFragmentParser parser) {
            String tagName = parser.getLocalName();
            if (fParentNode.equals("/")) {
                fParentNode = tagName;
                fCurrentNode = tagName;
                fBeginIndex = parser.getStartingCharOffset();
            }
            if (!parser.isSelfClosingTag()) {
                XmlPathContext.this.fElementStack.push(tagName);
                if (parser.getDepth() == XmlPathContext.this.fContextDepth + 1) {
                    fBeginIndex = parser.getStartingCharOffset();
                    fCurrentNode = tagName;
                }
            } else if (parser.getDepth() == XmlPathContext.this.fContextDepth + 1) {
                XmlPathContext.this.fStatus = Status.READY;
                fBeginIndex = parser.getStartingCharOffset();
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            }
        }

        /**
         * Closing the parent yields COMPLETE and the closing tag is included in the buffer;
         * closing the current child one level below yields READY.
         */
        private void processEndElement(XmlFragmentParser parser) {
            String tagName =
                    parser.getLocalName();
            if ((fParentNode.equals(tagName) &&
                    parser.getDepth() == XmlPathContext.this.fContextDepth)
                    ||
                    (fParentNode.equals(tagName) &&
                            XmlPathContext.this.fCurrentNodeName.equals("/"))) {
                XmlPathContext.this.fStatus = Status.COMPLETE;
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            } else if (fCurrentNode.equals(tagName) &&
                    parser.getDepth() == XmlPathContext.this.fContextDepth + 1) {
                XmlPathContext.this.fStatus = Status.READY;
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            }
            // The stack is popped only when its top matches the closing name, so an unmatched end
            // tag leaves it unchanged.
            if (!XmlPathContext.this.fElementStack.isEmpty() &&
                    XmlPathContext.this.fElementStack.peekFirst().equals(tagName)) {
                XmlPathContext.this.fElementStack.pop();
            }
        }

        /**
         * Each call consumes the matcher's next command; a null command sets ERROR. A succeeding
         * DoubleSlashCommand shifts the depths of the remaining commands through
         * updateCommandsDepth.
         */
        private boolean matchesSelector(XmlFragmentParser parser,
                int depth, XPathMatcher matcher) {
            IXPathCommand command = matcher.nextCommand();
            if (command == null) {
                Log.error("NULL IXPathCommand.");
                setStatus(Status.ERROR);
                return false;
            }
            command.setDepth(depth);

            XPathMatcher.CommandStatus cmdStatus = command.execute(parser);
            if (cmdStatus == XPathMatcher.CommandStatus.SUCCEEDED) {
                if (command instanceof DoubleSlashCommand) {
                    matcher.updateCommandsDepth();
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * The selector is tested once per child: at one level below a positive context depth, or,
         * with context depth -1, at the first start tag while the parent is still "/". Once
         * matched, no further tests run until the child ends.
         */
        private void processStartElementSelect(
                XmlFragmentParser parser, XPathMatcher fXPathMatcher) {
            String tagName = parser.getLocalName();
            if (!matched &&
                    ((XmlPathContext.this.fContextDepth > 0 &&
                        parser.getDepth() == XmlPathContext.this.fContextDepth + 1) ||
                    (XmlPathContext.this.fContextDepth == -1 && fParentNode.equals("/")))) {
                // With context depth -1 the parser's own depth is checked; otherwise the child
                // level, context depth plus one.
                int depthToCheck = XmlPathContext.this.fContextDepth == -1
                        ? parser.getDepth()
                        : XmlPathContext.this.fContextDepth + 1;
                matched = matchesSelector(parser, depthToCheck,
                        fXPathMatcher);
            }

            if (fParentNode.equals("/")) {
                fParentNode = tagName;
                fCurrentNode = tagName;
                fBeginIndex = parser.getStartingCharOffset();
            }
            if (!parser.isSelfClosingTag()) {
                XmlPathContext.this.fElementStack.push(tagName);
                if (parser.getDepth() == XmlPathContext.this.fContextDepth + 1) {
                    if (matched) {
                        fBeginIndex = parser.getStartingCharOffset();
                    }
                    fCurrentNode = tagName;
                }
            } else if (parser.getDepth() == XmlPathContext.this.fContextDepth + 1
                    && matched) {
                matched = false;
                XmlPathContext.this.fStatus = Status.READY;
                fBeginIndex = parser.getStartingCharOffset();
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            }
        }

        /**
         * The parent counts as closed when its depth equals a positive context depth, when it sits
         * at depth 1 with context depth -1, or in the "/" root case.
         */
        private void processEndElementSelect(XmlFragmentParser parser,
                XPathMatcher fXPathMatcher) {
            String tagName = parser.getLocalName();
            if (fParentNode.equals(tagName) &&
                    ((XmlPathContext.this.fContextDepth > 0 &&
                            parser.getDepth() == XmlPathContext.this.fContextDepth) ||
                            (XmlPathContext.this.fContextDepth == -1 &&
                                    parser.getDepth() == 1) ||
                            (XmlPathContext.this.fCurrentNodeName.equals("/")))) {
                XmlPathContext.this.fStatus = Status.COMPLETE;
                matched = false;
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            } else if (fCurrentNode.equals(tagName) &&
                    parser.getDepth() == XmlPathContext.this.fContextDepth + 1) {
                if (matched) {
                    matched = false;
                    XmlPathContext.this.fStatus = Status.READY;
                } else {
                    // For a child that failed the selector, begin is placed one past its end, e.g.
                    // an end offset of 40 gives the empty slice 41 to 41, so nothing of it is
                    // appended.
                    fBeginIndex = parser.getEndingCharOffset() + 1;
                }
                fEndIndex = parser.getEndingCharOffset();
                appendToElement();
            }
            if (!XmlPathContext.this.fElementStack.isEmpty() &&
                    XmlPathContext.this.fElementStack.peekFirst().equals(tagName)) {
                XmlPathContext.this.fElementStack.pop();
            }
        }

        /**
         * Returns this iterator's current child name, not the outer context's node name.
         */
        public String getCurrentNodeName() {
            return fCurrentNode;
        }

        /**
         * True once the parser reached its end state, even if the status is still IN_PROGRESS.
         */
        public boolean isDone() {
            return (fState == XmlFragmentParserState.STATE_END) ||
                    XmlPathContext.this.isDone();
        }
    }

    /**
     * Only records the message with a prefix and sets ERROR; callers still return their own value
     * afterwards.
     */
    private void error(String message) {
        fStatus = Status.ERROR;
        fError = "XmlStreamParser: " + message;
    }

    public String getError() {
        return fError;
    }
}
