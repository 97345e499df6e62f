/*
 * Reads the sys_id keys of a getKeys SOAP response one at a time; the SOAPStreamReader must
 * already sit on the getKeysResponse start element. The first call to next or getCount runs init,
 * which finds the sys_id element and an optional count before it, and next then splits that
 * element's text on commas. When there is no count element, getCount reads every key, rewinds and
 * replays the keys already returned. This gives hasNext a total to compare against. fInitDone,
 * fKeysRead and fKeyCount together track the position across rewinds.
 */
package com.glide.communications;

import com.glide.util.IConstants;

public class KeysStreamReader implements IConstants, IWSDLConstants {

    private static final String    GET_KEYS_RESPONSE_TAG = "getKeysResponse"; // NON-NLS-1$
    private static final String    SYS_ID_TAG            = "sys_id"; // NON-NLS-1$
    private static final String    COUNT_TAG             = "count"; // NON-NLS-1$
    private static final int       MAX_SYS_ID_LEN        = 512;
    private static final char      COMMA                 = ",".charAt(0); // NON-NLS-1$
    private SOAPStreamReader       fSoapStreamReader;
    /**
     * -1 means unknown; the value is set from a count element or, once the keys run out, from the
     * number of keys read.
     */
    private int                    fKeyCount             = -1;
    private int                    fKeysRead;
    private boolean                fInitDone;

    public KeysStreamReader(StreamReader sr) throws Exception {
        fSoapStreamReader = new SOAPStreamReader(sr);
    }

    public KeysStreamReader(SOAPStreamReader ssr) {
        fSoapStreamReader = ssr;
    }

    private void init() throws Exception {

        // init may run only once per pass; rewind and getCount clear fInitDone before it is needed
        // again.
        if (fInitDone)
            throw new Exception("invalid call to init() in KeysStreamReader");

        try {

            if (!fSoapStreamReader.isStartElement(GET_KEYS_RESPONSE_TAG))
                throw new Exception("XML stream not positioned at " + GET_KEYS_RESPONSE_TAG);

            if (!scanForSysIdElement())
                throw new Exception("StreamReader failed to find " + SYS_ID_TAG + " element!");

            fInitDone = true;

        } catch (Exception e) {

            // Any failure closes the underlying reader before rethrowing.
            close();
            throw e;
        }
    }

    /**
     * Re-reads the first fKeysRead keys after a rewind so the stream is back where the caller left
     * it. next increments the counter, so the saved value is put back afterwards: with 3 keys
     * read, three calls skip them and fKeysRead ends at 3 rather than 6.
     */
    private void consumeKeysAlreadyRead() throws Exception {

        int nextCount = fKeysRead;

        for (int i = 0; i < nextCount; i++)
            next();

        fKeysRead = nextCount;
    }

    /**
     * Returns true only when positioned inside a sys_id element; a count element before it sets
     * fKeyCount, and count text that is not numeric throws NumberFormatException.
     */
    private boolean scanForSysIdElement() throws Exception {

        if (!fSoapStreamReader.scanToNextElement())
            return false;

        // We can have an optional count element first
        if (fSoapStreamReader.isStartElement(COUNT_TAG)) {
            String countText = fSoapStreamReader.getCurrentElementText();
            fKeyCount = Integer.parseInt(countText);

            if (!fSoapStreamReader.nextElementIsNamed(SYS_ID_TAG))
                return false;
        } else if (!fSoapStreamReader.isStartElement(SYS_ID_TAG))
            return false;

        // next event is start of CData
        fSoapStreamReader.nextXmlEvent();

        return true;
    }

    /**
     * Scans forward to the first count element after the current position and stores its value; if
     * none is found, the reader is left at the end, so the caller has to rewind.
     */
    private boolean scanForCountElement() throws Exception {

        while (fSoapStreamReader.scanToNextElement()) {

            if (fSoapStreamReader.isStartElement(COUNT_TAG))
                break;
        }

        if (fSoapStreamReader.isStartElement(COUNT_TAG)) {
            String countText = fSoapStreamReader.getCurrentElementText();
            fKeyCount = Integer.parseInt(countText);
            return true;
        }

        return false;
    }

    public String next() throws Exception {
        // A SOAP fault returns null before init runs, and the counting loop in getCount treats
        // that null as the end of the keys.
        if(hasSOAPFault()) return null;
        
        if (!fInitDone)
            init();

        // Takes the next comma-separated piece of the sys_id text; null marks the end of the list.
        String key = fSoapStreamReader.getNextDelimitedStringFromText(COMMA, MAX_SYS_ID_LEN);

        if (key != null)
            fKeysRead++;

        // we only set the count value once we've exhausted the iterator AND
        // no explicit "count" tag was provided
        if (key == null && fKeyCount < 0)
            fKeyCount = fKeysRead;

        return key;
    }

    /**
     * A count below 1, whether unknown or zero, triggers getCount; the answer then compares keys
     * read with the total, so 2 of 5 read gives true.
     */
    public boolean hasNext() throws Exception {
        if (fSoapStreamReader == null)
            return false;

        // can't know for sure how many there are until we buffer them
        if (fKeyCount < 1)
            getCount();

        // can only return whether there are more if it's known for how many
        return fKeysRead < fKeyCount;
    }

    /**
     * Returns a known count at once. Otherwise it looks for a count element and, if there is none,
     * counts by reading every key from the start; either way it rewinds and skips the keys already
     * taken. For example, with 2 read and 5 in total, it saves 2, reads 5 and sets fKeyCount to 5,
     * then rewinds and calls next twice.
     */
    public int getCount() throws Exception {
        if (!fInitDone)
            init();

        if (fKeyCount != -1)
            return fKeyCount;

        // look for count element
        boolean countFound = scanForCountElement();

        // get scanner position back to beginning
        fSoapStreamReader.rewind();

        // get back to init state
        fInitDone = false;

        // no count element, so count the keys by reading them all
        if (!countFound) {
            // Reset so that the final null in next records the true total; without the reset, 2
            // earlier reads plus 5 keys would give 7.
            int keysRead = fKeysRead;
            fKeysRead = 0;
            while (next() != null)
                ;
            // Rewinding again leaves init pending, and the replay that follows runs it.
            fSoapStreamReader.rewind();
            fInitDone = false;
            fKeysRead = keysRead;
        }

        // reset the scanner position (if we rewound)
        if (fKeysRead > 0)
            consumeKeysAlreadyRead();

        return fKeyCount;
    }

    public int getKeysRead() {
        return fKeysRead;
    }

    /**
     * Starts again from the first key; a count that is already known is kept.
     */
    public void rewind() throws Exception {
        fSoapStreamReader.rewind();
        fInitDone = false;
        fKeysRead = 0;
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
