package com.glide.communications;

import com.glide.util.DOMConverter;
import com.glide.util.IConstants;
import com.glide.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads records from <method>Response / <method>Result elements; methodName "getRecords" gives
 * getRecordsResponse and getRecordsResult.
 */
public class RecordsStreamReader implements IConstants, IWSDLConstants {

    private static final String COUNT_TAG = "count"; // NON-NLS-1$
    private int fRecordCount = -1;
    private int fRecordsRead;
    private boolean fInitDone;
    private String fResponseTag;
    private String fResultTag;
    private SOAPStreamReader fSoapStreamReader;
    private DOMConverter fDomConverter = new DOMConverter();

    public RecordsStreamReader(SOAPStreamReader ssr, String methodName) {
        fSoapStreamReader = ssr;
        fResponseTag = methodName + RESPONSE_SUFFIX;
        fResultTag = methodName + RESULT_SUFFIX;
    }

    public RecordsStreamReader(StreamReader sr, String methodName) throws Exception {
        this(new SOAPStreamReader(sr), methodName);
    }

    /**
     * Needs the stream at the response start tag. A missing result element is allowed only when a
     * count element said 0; on failure the reader is closed.
     */
    private void init() throws Exception {
        if (fInitDone)
            throw new Exception("invalid call to init() in RecordsStreamReader");

        try {
            if (!fSoapStreamReader.isStartElement(fResponseTag))
                throw new Exception("XML stream not positioned at " + fResponseTag);

            // we might not have any <tasksResult> elements at all
            if (!scanForResultElement() && fRecordCount != 0)
                throw new Exception("StreamReader failed to find " + fResultTag + " element!");

            fInitDone = true;

        } catch (Exception e) {

            close();
            throw e;
        }
    }

    /**
     * next() increments fRecordsRead, so the saved value is restored after the replay instead of
     * being doubled.
     */
    private void consumeAnyRecordsAlreadyRead() throws Exception {

        int nextCount = fRecordsRead;

        for (int i = 0; i < nextCount; i++)
            next();

        fRecordsRead = nextCount;
    }

    /**
     * Leaves the stream on the first result start tag; the count element, if any, must come first.
     */
    private boolean scanForResultElement() throws Exception {
        if (!fSoapStreamReader.scanToNextElement())
            return false;

        // We can have an optional count element first
        if (fSoapStreamReader.isStartElement(COUNT_TAG)) {
            String countText = fSoapStreamReader.getCurrentElementText();
            fRecordCount = Integer.parseInt(countText);

            if (!fSoapStreamReader.nextElementIsNamed(fResultTag))
                return false;
        } else if (!fSoapStreamReader.isStartElement(fResultTag))
            return false;

        return true;
    }

    /**
     * Counts result start tags from the current position, including the current element, up to the
     * response end tag.
     */
    private int countRemainingResultElements() throws Exception {

        int numResults = 0;
        do {
            if (fSoapStreamReader.isStartElement(fResultTag))
                numResults++;
        } while (fSoapStreamReader.scanToNextElement() && !fSoapStreamReader.isEndElement(fResponseTag));

        return numResults;
    }

    // returns true if soap scanner is at the beginning of an element we can now process
    private boolean nextResultElement() throws Exception {

        // A fault is logged and ends iteration like an empty result.
        if (fSoapStreamReader.hasSOAPFault()) {
            Log.warn("SOAP Fault: " + fSoapStreamReader.getSOAPFaultString()); // NON-NLS-1$
            return false;
        }

        if (!fInitDone)
            init();

        // A count of 0 ends iteration before any element is inspected.
        if (fRecordCount == 0)
            return false;

        if (fSoapStreamReader.isEndElement()) {

            String endElementName = fSoapStreamReader.getCurrentElementName();

            // can be two things at this point, either a new results tag or the ending tag for the response

            // if ending tag, record is a <sysFooResult></sysFooResult>
            if (!endElementName.equals(fResultTag))
                throw new Exception("Error! next() positioned at unexpected ending tag: "
                        + fSoapStreamReader.getCurrentElementName());

            // could just be bumping up against new <result> tag
            if (!fSoapStreamReader.nextElementIsNamed(fResultTag)) {

                // is this the end of the entire xml document
                if (fSoapStreamReader.isEndElement(fResponseTag))
                    return false;

                // stream reader may reach end of stream without throwing exception
                if (fSoapStreamReader.isEndOfDocument())
                    return false;

                // nothing left to process
                return false;
            }
        }

        // when there are no results, nextElementIsNamed() could return false because
        // we're at the end of the document
        if (fSoapStreamReader.isEndOfDocument())
            return false;

        return fSoapStreamReader.isStartElement(fResultTag);
    }

    // returns a DOM element containing the current <sysFooResult> </sysFooResult> node
    public Element nextAsDOMElement() throws Exception {

        // Returns null when no record is left. On conversion failure it logs and returns null, but
        // the record still counts as read.
        if (!nextResultElement())
            return null;

        Element recordElement = null;

        try {
            // Builds the DOM by reading the shared scanner directly, which moves the stream past
            // the record.
            Document doc = fDomConverter.buildDocument(fSoapStreamReader.fScanner);
            recordElement = doc.getDocumentElement();
        } catch (Exception e) {
            Log.warn("Exception occurred extracting DOM element from XML stream:", e);
        }

        fRecordsRead++;

        return recordElement;
    }

    // returns a java object representing the attributes of current node
    public RemoteGlideRecordParameters next() throws Exception {

        if (!nextResultElement())
            return null;

        RemoteGlideRecordParameters record = new RemoteGlideRecordParameters();

        // Every start element inside the result, at any depth, is stored under its own name until
        // the closing result tag.
        while (fSoapStreamReader.hasNextXmlEvent()) {

            fSoapStreamReader.nextXmlEvent();

            if (fSoapStreamReader.isEndElement(fResultTag))
                break;

            if (fSoapStreamReader.isStartElement()) {
                String name = fSoapStreamReader.getCurrentElementName();
                String value = fSoapStreamReader.getCurrentElementText();
                record.put(name, value);
            }
        }

        fRecordsRead++;

        return record;
    }

    /**
     * Returns false on a SOAP fault. An unknown count triggers getCount, which rewinds and replays
     * the records already read.
     */
    public boolean hasNext() throws Exception {
        if (fSoapStreamReader.hasSOAPFault())
            return false;

        if (fRecordCount == -1)
            getCount();

        if (fRecordsRead < fRecordCount)
            return true;

        return false;
    }

    public int getCount() throws Exception {
        if (!fInitDone)
            init();

        if (fRecordCount != -1)
            return fRecordCount;

        // set-up the number of remaining result elements and expand that by what has already been read
        fRecordCount = fRecordsRead + countRemainingResultElements();

        // get scanner position back to beginning
        fSoapStreamReader.rewind();

        // get back to init state
        fInitDone = false;
        // Re-initialising puts the stream back on the first result, so the replay below starts at
        // record one.
        init();

        // reset the scanner position by consuming the elements
        if (fRecordsRead > 0)
            consumeAnyRecordsAlreadyRead();

        return fRecordCount;
    }

    public int getRecordsRead() {
        return fRecordsRead;
    }

    /**
     * Returns to the first record but keeps any count already found.
     */
    public void rewind() throws Exception {
        fSoapStreamReader.rewind();
        fInitDone = false;
        fRecordsRead = 0;
    }

    public boolean hasSOAPFault() {
        return fSoapStreamReader.hasSOAPFault();
    }

    public String getSOAPFaultCode() {
        return fSoapStreamReader.getSOAPFaultCode();
    }

    public String getSOAPFaultString() {
        return fSoapStreamReader.getSOAPFaultString();
    }

    public String getSOAPFaultDetail() {
        return fSoapStreamReader.getSOAPFaultDetail();
    }

    public void close() {
        fSoapStreamReader.close();
    }
}
