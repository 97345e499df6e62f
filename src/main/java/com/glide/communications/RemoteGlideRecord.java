/*
 * Reads and writes rows of one table on a remote instance through a SOAP client, keeping a local
 * cursor over the returned rows. Query conditions, ordering and attributes collect in maps until
 * query(), which either streams every matching row at once or, when a limit is set, streams the
 * matching keys and then fetches the rows in batches of that size through a child record. next()
 * moves through the current batch and pulls the next batch when it runs out. setValue() stages
 * edits in a pending map, which insert(), update() and the XML helpers send or serialize. Each
 * client call saves the HTTP session state and server transaction time, and an optional ACL getter
 * gates every read, write, create and delete.
 */
package com.glide.communications;

import com.glide.communications.soap.ISOAPConstants;
import com.glide.script.api.GlideScriptable;
import com.glide.util.GlideProperty;
import com.glide.util.IGlideRecord;
import com.glide.util.IProperties;
import com.glide.util.IQueryCondition;
import com.glide.util.IXSDConstants;
import com.glide.util.Log;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpState;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@GlideScriptable(name = "GlideRemoteGlideRecord")
public class RemoteGlideRecord implements IRemoteGlideRecord, ISOAPConstants, IWSDLConstants, IProperties, IXSDConstants, IGlideRecord, IHTTPConstants {

    private static final String X_TRANSACTION_TIME_MS = "X-TRANSACTION-TIME-MS";

    /**
     * Maps comparison operators to the keywords sent in the query; an operator not listed here,
     * such as "=" or "LIKE", is passed through unchanged.
     */
    private static final Map<String, String> OPERATOR_LOOKUP = ImmutableMap.<String, String> builder()
        .put("!=", "NE")
        .put("<>", "NE")
        .put("<", "LT")
        .put(">", "GT")
        .put("<=", "LTE")
        .put(">=", "GTE")
        .build();

    public static GlideProperty MAX_GET_RECORDS_COUNT = new GlideProperty("glide.remote_glide_record.max_count");

    /**
     * Base instance URL; the string constructor always gives it a trailing slash.
     */
    private URL fURL;
    /**
     * Batch size for key-based paging; zero or negative makes query() fetch all rows in one
     * getRecords call.
     */
    private int fLimit;
    private String fTableName;
    private String fOrderBy;
    private String fOrderByDesc;
    private String fUsername = "";
    private String fPassword = "";
    private Document fSchema;
    private String fReturnDisplayValue = "all";
    private boolean fUseGZIPCompression = true;
    private boolean fRedirectSupported = true;
    /**
     * Zero means the client keeps its own redirect limit, since initClient only applies a non-zero
     * value.
     */
    private int fMaxRedirects;

    private boolean fWorkflow = true;
    private boolean fLogMe;
    private StopWatch fStopWatch = new StopWatch();
    /**
     * Taken from the X-TRANSACTION-TIME-MS response header of the last call that carried it.
     */
    private long fTransactionTime; //milliseconds

    private int fConnectTimeoutMs;
    private int fSocketTimeoutMs;

    private RemoteGlideRecordFactory fFactory;

    /**
     * Staged field values to send on insert or update; next() clears them and getNthValue reads
     * them before the current row.
     */
    private RemoteGlideRecordParameters fPendingRecord = new RemoteGlideRecordParameters();
    /**
     * The row last returned by next().
     */
    private RemoteGlideRecordParameters fCurrentRecord = new RemoteGlideRecordParameters();

    /**
     * Field name to condition string; a second condition on the same field replaces the first
     * because the map is keyed by name.
     */
    private HashMap fQuery = new HashMap();
    private HashMap fAttributes = new HashMap();
    private HashMap fHeaders = new HashMap();
    /**
     * Streams the sys_ids found by getKeys; non-null only on the limited query path.
     */
    private KeysStreamReader fResultSet;
    protected RecordsStreamReader fRecordNodes;
    /**
     * Index of the current row; query paths set it to -1 so the first next() yields row 0.
     */
    protected int fRowNumber;

    protected String fQueryString;

    protected String fLastErrorMessage;
    /**
     * Starts at -1 and is set from the client or to 3 on failed authentication.
     */
    protected int fLastErrorCode = -1;
    protected int fLastHTTPCode;

    protected GlideSoap fClient;
    protected boolean fDebug;
    protected HttpState fHttpState;
    protected boolean fShowQueries;

    protected ISOAPACLGetter fACLGetter;
    protected boolean fLogACLMisses = true;
    
    private boolean fIsValidRecord;
    private boolean fSuppressWarnings;

    /**
     * Builds the client at once, so timeouts and other client setters can be called right after
     * construction.
     */
    @GlideScriptable
    public RemoteGlideRecord(URL instanceURL, String tableName) {
        initRecord(instanceURL, tableName);
    }

    @GlideScriptable
    public RemoteGlideRecord(String instanceURL, String tableName) {
        if (null == instanceURL)
            throw new IllegalArgumentException("instance URL is null!");

        if (null == tableName)
            throw new IllegalArgumentException("table name is null!");

        try {
            String newUrl = instanceURL;
            if (!instanceURL.endsWith("/")) {
                newUrl += "/";
            }
            initRecord(new URL(newUrl), tableName);
        } catch (MalformedURLException mue) {
            throw new IllegalArgumentException("malformed instance URL:'" + instanceURL + "'");
        } catch (Exception e) {
            Log.error(e);
            fLastErrorMessage = e.toString();
        }
    }

    private void initRecord(URL instanceURL, String tableName) {
        fURL = instanceURL;
        fTableName = tableName;
        getClient();
        // Headers are stored in fHeaders and re-applied to the client by initClient on every later
        // getClient call.
        setHeader("user-agent", InternalAgentHeader.REMOTE_GLIDE_RECORD_CLIENT.toString());
    }

    @Override
    @GlideScriptable
    public boolean isValid() {
        // On success the session cookies are kept so later calls and factory-made records reuse
        // the session; on failure the client's error details are copied for the getters.
        getClient();
        boolean valid = fClient.isValid();
        if (valid) {
            saveHttpState();
        } else {
            fLastErrorMessage = fClient.getErrorMessage();
            fLastErrorCode = fClient.getError();
            fLastHTTPCode = fClient.getLastStatus();
        }
        return valid;
    }

    @Override
    @GlideScriptable
    public boolean isValidRecord() {
        return fIsValidRecord;
    }

    /**
     * Fetched once and cached; relies on fClient having been created by a constructor.
     */
    public void getSchema() {
        if (fSchema == null) {
            fSchema = fClient.getSchema();
        }
    }

    @GlideScriptable
    public boolean isValidQuery() {
        // Any operation that stored an error message makes this false until the message is
        // replaced.
        return (getLastErrorMessage() == null);
    }

    @GlideScriptable
    @Override
    public String getLastErrorMessage() {
        return fLastErrorMessage;
    }

    public int getLastErrorCode() {
        return fLastErrorCode;
    }

    public int getLastHTTPCode() {
        return fLastHTTPCode;
    }

    @GlideScriptable
    @Override
    public String getTableName() {
        return fTableName;
    }

    @GlideScriptable
    @Override
    public IQueryCondition addQuery(String fieldName, Object value) {
        // A null value adds no condition and leaves any earlier condition on that field in place.
        if (value != null) {
            fQuery.put(fieldName, value.toString());
        }

        return null;
    }

    @GlideScriptable
    @Override
    public IQueryCondition addQuery(String fieldName, String operator, Object value) {
        // The condition is stored as caret-separated operator and value, so addQuery("priority",
        // "<=", 3) stores "^LTE^3" under "priority".
        if (OPERATOR_LOOKUP.containsKey(operator)) {
            operator = OPERATOR_LOOKUP.get(operator);
        }

        fQuery.put(fieldName, '^' + operator + '^' + value.toString());
        return null;
    }

    @GlideScriptable
    @Override
    public void addQueryString(String encoded) {
        // Encoded fragments are joined with "^", so "active=true" then "priority=1" becomes
        // "active=true^priority=1".
        if (!StringUtil.nil(fQueryString))
            fQueryString += "^" + encoded;
        else
            fQueryString = encoded;
    }

    @GlideScriptable
    @Override
    public void addEncodedQuery(String encoded) {
        addQueryString(encoded);
    }

    @GlideScriptable
    @Override
    public void orderBy(String name) {
        fOrderBy = name;
    }

    @Override
    public void orderByDesc(String name) {
        fOrderByDesc = name;
    }

    @GlideScriptable
    @Override
    public void setLimit(int limit) {
        fLimit = limit;
    }

    @Override
    @GlideScriptable
    public boolean next() {
        // Cleared first so a failed or exhausted read leaves no valid current row.
        fIsValidRecord = false;
        
        if (!canRead())
            return false;

        if (fRecordNodes == null && fResultSet == null) {
            return false;
        }

        try {
            // When the current batch is used up but keys remain, the next batch of up to fLimit
            // rows is fetched by sys_id before reading on.
            if (((fRecordNodes == null) || !fRecordNodes.hasNext()) && (fResultSet != null) && fResultSet.hasNext()) {
                queryGetKeysSet();
            }

            if ((fRecordNodes == null) || !fRecordNodes.hasNext()) {
                return false;
            }

            fCurrentRecord = fRecordNodes.next();
            // Staged edits belong to the previous row, so they are discarded when the cursor
            // moves.
            fPendingRecord.clear();
            fRowNumber++;
            fIsValidRecord = true;
            return true;
        } catch (Exception e) {
            Log.warn(e);
            return false;
        }

    }

    @GlideScriptable
    @Override
    public boolean query() {
        boolean result = canRead();
        if (!result)
            return result;

        fStopWatch.start();
        // A positive limit selects key-based paging; without one every row comes from a single
        // getRecords call and the stopwatch covers only this first fetch.
        if (fLimit > 0)
            result = queryGetKeysThenRecords();
        else
            result = queryGetRecordsDirectly();
        fStopWatch.stop();
        return result;
    }

    private boolean queryGetKeysThenRecords() {
        // Reset before fetching so the first next() yields row 0; earlier readers are closed so no
        // old stream lingers.
        fRowNumber = -1;
        closeReaders();
        try {

            // get the keys
            fResultSet = getKeysReader();
            if (fResultSet == null) {
                return false;
            }
            // An empty key set closes the reader and still counts as a successful query with no
            // rows.
            if (fResultSet.getCount() > 0) {
                queryGetKeysSet();
            } else {
                fResultSet.close();
            }
            return true;
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    private void queryGetKeysSet() throws Exception {
        // the getRecords call has a limit.. get the sys_ids and build
        // the WHERE clause using sys_ids instead
        // initial size: 33 * fLimit is how large the string 'sys_idIN' + '\0'
        // would be if all the keys were included.
        // (the max sys_id length is 32).
        int size = (33 * Math.min(fLimit, fResultSet.getCount())) + 8;

        StringBuffer answer = new StringBuffer(size); // 8 if no arg.

        answer.append("sys_idIN");
        // Consumes at most fLimit keys from the shared key reader, so successive calls walk the
        // key list batch by batch.
        for (int i = 0; i < fLimit && fResultSet.hasNext(); i++) {
            if (i > 0) {
                answer.append(",");
            }
            answer.append(fResultSet.next()); // Do we check for non abnormal
                                              // characters?
        }

        // close key reader if necessary
        if (!fResultSet.hasNext())
            fResultSet.close();

        // now run the query and get the actual records
        RemoteGlideRecord rgr;
        // A child record built by newGlideRecord has no limit set, so its own query() takes the
        // direct getRecords path and does not page again.
        if (fFactory == null)
            rgr = newGlideRecord();
        else
            rgr = (RemoteGlideRecord) fFactory.newGlideRecord(fTableName);
        rgr.addQueryString(answer.toString());
        // Sent as an ordinary query parameter on the child, not as its fLimit.
        rgr.addQuery("__limit", String.valueOf(fLimit));
        if (StringUtil.notNil(fOrderBy))
            rgr.orderBy(fOrderBy);
        if (StringUtil.notNil(fOrderByDesc))
            rgr.orderByDesc(fOrderByDesc);

        // Start by checking the record for errors
        boolean querySuccessful = rgr.query();

        // A child error is copied here so callers of this record see it through
        // getLastErrorMessage and the code getters.
        if (StringUtil.notNil(rgr.getLastErrorMessage())) {
            fLastErrorMessage = rgr.getLastErrorMessage();
            fLastErrorCode = rgr.getLastErrorCode();
            fLastHTTPCode = rgr.getLastHTTPCode();
            fRecordNodes = null;
            return;
        }

        if (!querySuccessful) {
            fRecordNodes = null;
            return;
        }

        // The child's record stream is adopted; the child object itself is not kept.
        fRecordNodes = rgr.fRecordNodes;
        // More records than the limit means something has gone wrong
        if ((fLimit > 0) && (fRecordNodes != null) && (fRecordNodes.getCount() > fLimit)) {
            throw new Exception("Server returned " + fRecordNodes.getCount() + " records when limit was " + fLimit);
        }

        if (fShowQueries || fDebug) {
            Log.info("Queried for " + answer + ", session " + getSessionInfo(fHttpState));
        }
    }

    /**
     * The child shares this record's session state, compression, debug flag and socket timeout,
     * but not credentials, headers, attributes or connect timeout beyond what its constructor
     * sets.
     */
    private RemoteGlideRecord newGlideRecord() {
        RemoteGlideRecord rgr = new RemoteGlideRecord(fURL, fTableName);
        rgr.setHttpState(fHttpState);
        rgr.setUseGZIPCompression(fUseGZIPCompression);
        rgr.setDebug(fDebug);
        rgr.setSocketTimeoutMillisecs(fSocketTimeoutMs);
        return rgr;
    }

    private boolean queryGetRecordsDirectly() {
        fRowNumber = -1;
        closeReaders();
        try {
            fRecordNodes = getRecordsReader("getRecords");
            // Error details are recorded even when a reader was returned, but only a null reader
            // makes the query fail.
            if (fClient.getError() > 0) {
                logErrors();
            }
            if (fRecordNodes == null) {
                return false;
            }
        } catch (Exception e) {
            Log.error(e);
            return false;
        }

        if (fShowQueries || fDebug) {
            Log.info("Queried for " + toQueryString() + ", session " + getSessionInfo(fHttpState));
        }

        return true;
    }

    /**
     * Every call pushes the whole condition map, attributes, headers, encoded query and ordering
     * onto the client; values are cast to String because both addQuery methods store strings.
     */
    protected void setClientParameters() {
        Iterator i = fQuery.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            String value = (String) fQuery.get(name);
            fClient.setParameter(name, value);
        }
        fClient.setAttributes(fAttributes);
        fClient.setHeaders(fHeaders);
        if (!StringUtil.nil(fQueryString)) {
            fClient.setParameter("__encoded_query", fQueryString);
        }
        if (!StringUtil.nil(fOrderBy)) {
            fClient.setParameter("__order_by", fOrderBy);
        }
        if (!StringUtil.nil(fOrderByDesc)) {
            fClient.setParameter("__order_by_desc", fOrderByDesc);
        }
    }

    protected void logErrors() {
        // Starts with a generic message and replaces it when the client reports bad authentication
        // or its own message; with neither, the error code is left as it was.
        fLastErrorMessage = "Error communicating";
        if (fClient.isBadAuth()) {
            fLastErrorMessage = "Authentication failed (Bad username/password?)";
            fLastErrorCode = 3;
        } else if (!StringUtil.nil(fClient.getErrorMessage())) {
            fLastErrorMessage = fClient.getErrorMessage();
            fLastErrorCode = fClient.getError();
            fLastHTTPCode = fClient.getLastStatus();
        }

        if (fLogMe) {
            Log.error("Query failed (" + fClient.getErrorMessage() + ")");
        }
    }

    /**
     * Builds a log-only description, for example "(active,true), (priority,^LTE^3) Encoded:
     * state=1".
     */
    private String toQueryString() {
        StringBuffer sb = new StringBuffer();

        Iterator it = fQuery.keySet().iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (!first)
                sb.append(", ");
            first = false;
            String name = (String) it.next();
            String val = fQuery.get(name).toString();
            sb.append("(");
            sb.append(name);
            sb.append(",");
            sb.append(val);
            sb.append(")");
        }

        if (fQueryString != null) {
            sb.append(" Encoded: ");
            sb.append(fQueryString);
        }

        return sb.toString();
    }

    @GlideScriptable
    @Override
    public int getRowCount() {
        try {
            // On the paged path this is the total number of keys, not the size of the current
            // batch.
            if ((fLimit > 0) && (fResultSet != null))
                return fResultSet.getCount();
            if (fRecordNodes == null)
                return 0;
            return fRecordNodes.getCount();
        } catch (Exception e) {
            Log.warn(e);
            return 0;
        }
    }

    @GlideScriptable
    @Override
    public String getValue(String name) {
        // Uses the table-level read ACL; the field name only appears in the warning text.
        if (!canRead(name))
            return null;
        return getNthValue(name, 0);
    }

    @GlideScriptable
    @Override
    public String getDisplayValue(String name) {
        if (!canRead(name))
            return null;
        // Looks for a companion field named "dv_" plus the field name among the returned values.
        String displayValue = getValue("dv_" + name);

        // fall back to the raw value when no dv_<fieldname> was returned
        if (StringUtil.nil(displayValue))
            return getValue(name);

        return displayValue;
    }

    @Override
    public int getIntValue(String name) {
        // -1 stands for denied, empty or non-numeric values alike; a parse failure also sets the
        // last error message.
        if (!canRead(name))
            return -1;
        String s = getValue(name);
        if (StringUtil.nil(s))
            return -1;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            fLastErrorMessage = e.toString();
            return -1;
        }
    }

    @Override
    public boolean getBooleanValue(String name) {
        if (!canRead(name))
            return false;
        String b = getValue(name);
        if (StringUtil.nil(b))
            return false;
        try {
            // Numeric strings are true when positive, so "1" is true and "0" or "-1" are false; a
            // non-numeric string such as "true" falls through to Boolean.valueOf, which ignores
            // case.
            if (Integer.parseInt(b) > 0)
                return true;
        } catch (NumberFormatException e) {
            // not an integer, fall through to the boolean check
        }
        if (Boolean.valueOf(b).booleanValue())
            return true;
        return false;
    }

    @GlideScriptable
    public boolean setValue(String name, String value) {
        // Denied writes stage nothing and return false.
        if (!canWrite(name))
            return false;

        fPendingRecord.put(name, value);
        return true;
    }

    /**
     * Attributes persist on this record and are sent with every later query, insert, update and
     * delete.
     */
    public void setAttribute(String name, String value) {
        fAttributes.put(name, value);
    }

    public void setHeader(String name, String value) {
        fHeaders.put(name, value);
    }

    /**
     * The three from* methods fill the pending map, which insert() or update() then sends.
     */
    public void fromXML(String xml) {
        fPendingRecord.fromXML(xml);
    }

    public void fromXMLDocument(Document xmlDocument) {
        fPendingRecord.fromXMLDocument(xmlDocument);
    }

    public void fromMap(Map<String, String> objectMap) {
        fPendingRecord.fromMap(objectMap);
    }


    public String toXML() {

        Document d = toDocument();
        return XMLUtil.toString(d);
    }

    /**
     * The root element is named after the table, an optional __attributes element lists each
     * attribute as name and value, and each pending field follows as a text element.
     */
    public Document toDocument() {

        Document d = XMLUtil.newDocument();
        Element eCollection = d.createElement(fTableName);
        d.appendChild(eCollection);

        if (fAttributes.size() > 0) {
            Element eParams = d.createElement("__attributes");
            eCollection.appendChild(eParams);

            Iterator iter = fAttributes.keySet().iterator();

            while (iter.hasNext()) {
                String name = (String) iter.next();
                String value = (String) fAttributes.get(name);

                Element eParam = d.createElement("__attribute");
                eParam.setAttribute("name", name);
                eParam.setAttribute("value", value);
                eParams.appendChild(eParam);
            }
        }

        Iterator iter = fPendingRecord.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = (String) fPendingRecord.get(key);
            XMLUtil.createTextElement(eCollection, key, value);
        }
        return d;
    }

    @Override
    @GlideScriptable
    public String insert() {
        // Returns null on an ACL denial, a client error or an exception; otherwise the sys_id read
        // from the response.
        if (!canCreate())
            return null;
        String answer = null;
        getClient();
        fClient.setWorkflow(fWorkflow);
        fClient.setMethodName("insert");
        fClient.setParameters(fPendingRecord);

        fClient.setAttributes(fAttributes);
        // Quiet mode on the client mirrors the local suppress-warnings flag for this call.
        fClient.setQuiet(fSuppressWarnings);
        try {
            fStopWatch.start();

            answer = clientInvoke();
            // The HTTP status is stored even on success, so it always reflects the last insert.
            fLastHTTPCode = fClient.getLastStatus();

            if (fClient.getError() > 0) {
                if (!fSuppressWarnings)
                    Log.warn("RemoteGlideRecord failed to send data to " + fURL + " with (" + fClient.getErrorMessage() + ")");
                fLastErrorMessage = fClient.getErrorMessage();
                fLastErrorCode = fClient.getError();
                answer = null;
            }

        } catch (Exception e) {
            Log.error(e);
            fLastErrorMessage = e.toString();

        } finally {
            fStopWatch.stop();
        }

        if (fShowQueries || fDebug) {
            Log.info("Inserted record - response " + answer + ", session " + getSessionInfo(fHttpState));
        }
        
        // An insert counts as a valid record only when a non-empty sys_id came back.
        fIsValidRecord = StringUtil.notNil(answer);
        return answer;
    }

    /**
     * Each of the three invoke helpers saves the session state and transaction time right after
     * the call, so a later call reuses the same session cookies.
     */
    protected Element clientInvokeNode() {
        Node node = fClient.invokeNode();
        saveHttpState();
        saveTransactionTime();
        return (Element) node;
    }

    private String clientInvoke() {
        // Returns the text of the first sys_id element in the response, found by the "//sys_id"
        // XPath.
        String sysId = fClient.invoke("//sys_id");
        saveHttpState();
        saveTransactionTime();
        return sysId;
    }

    protected StreamReader clientInvokeStreamReader() {
        StreamReader sr = fClient.invokeStreamReader();
        saveHttpState();
        saveTransactionTime();
        return sr;
    }

    private void saveHttpState() {
        HttpState state = fClient.getHttpState();
        // A null state from the client keeps the previous one; the factory receives the state so
        // records it creates later share the session.
        if (state != null)
            fHttpState = state;
        if (fFactory != null)
            fFactory.setHttpState(fHttpState);
    }

    /**
     * Joins each cookie's external form with " - " for logging; returns null when there is no
     * state or no cookie.
     */
    protected String getSessionInfo(HttpState state) {
        if (state == null)
            return null;
        Cookie[] cookies = state.getCookies();
        if (cookies.length == 0)
            return null;
        StringBuffer sb = new StringBuffer(512);
        for (int i = 0; i < cookies.length; i++) {
            sb.append(cookies[i].toExternalForm());
            if (cookies.length > (i + 1))
                sb.append(" - ");
        }
        return sb.toString();
    }

    @Override
    @GlideScriptable
    public boolean update() {
        if (!canWrite())
            return false;
        getClient();
        // Without a staged sys_id the current row's sys_id is used, so an update after next()
        // targets that row.
        if (!fPendingRecord.containsKey("sys_id")) {
            fPendingRecord.put("sys_id", getValue("sys_id"));
        }
        fClient.setMethodName("update");
        fClient.setParameters(fPendingRecord);
        fClient.setWorkflow(fWorkflow);
        fClient.setAttributes(fAttributes);
        try {
            fStopWatch.start();
            // Unlike insert and delete, this call does not go through a helper that saves session
            // state or transaction time, and a client error here does not set the last error
            // fields.
            String response = fClient.invoke();
            if (fClient.getError() > 0) {
                if (!fSuppressWarnings)
                    Log.warn("Update failed (" + fClient.getErrorMessage() + ")");
                return false;
            }
            if (response == null) {
                return false;
            }
        } catch (Exception e) {
            Log.error("Exception in update", e);
            fLastErrorMessage = e.toString();
            return false;
        } finally {
            fStopWatch.stop();
        }

        if (fShowQueries || fDebug) {
            Log.info("Updated, session " + getSessionInfo(fHttpState));
        }

        return true;
    }

    public void setReturnDisplayValue(String returnDisplayValue) {
        fReturnDisplayValue = returnDisplayValue;
    }

    public void setValue(String name, double value) {
        setValue(name, Double.toString(value));
    }

    @Override
    @GlideScriptable
    public void setRowNumber(int row) {
        if ((fRecordNodes == null) && (fResultSet == null)) {
            Log.warn("RemoteGlideRecord: setRowNumber ignored - no records or keys currently");
            return;
        }

        // Valid rows run from 0 to getRowCount() - 1; with 25 keys a request for row 25 is ignored
        // with a warning.
        if ((row < 0) || (row > (getRowCount() - 1))) {
            Log.warn("RemoteGlideRecord: setRowNumber ignored - row value of " + row + " not valid for result set of " + getRowCount());
            return;
        }
        if (row == fRowNumber)
            return;
        // Moving forward needs no rewind: the loop below just calls next() until the row is
        // reached.
        if (row < fRowNumber) {
            // we need to rewind
            try {
                if (rowIsInCurrentBatch(row)) {
                    // we already have this row in our record nodes so just
                    // rewind
                    fRowNumber -= fRecordNodes.getRecordsRead();
                    fRecordNodes.rewind();
                } else {
                    // we need to go back and get keys and records again
                    fResultSet.rewind();
                    fRowNumber = -1;
                    fRecordNodes.close();
                    fRecordNodes = null;
                }
            } catch (Exception e) {
                Log.warn("RemoteGlideRecord: setRowNumber failed with exception", e);
            }
        }
        // Stops as soon as the target row is current or the rows run out.
        while (next()) {
            if (fRowNumber >= row) {
                break;
            }
        }
    }

    private boolean rowIsInCurrentBatch(int row) throws Exception {
        int firstRowInReader = -1;
        int lastRowInReader = -1;
        if ((fResultSet != null) && (fLimit > 0)) {
            // we're using keys reader
            lastRowInReader = fResultSet.getKeysRead() - 1;
            firstRowInReader = (lastRowInReader / fLimit) * fLimit;
        } else if (fRecordNodes != null) {
            firstRowInReader = 0;
            lastRowInReader = (fRecordNodes.getCount() - 1);
        }
        // With no reader both bounds stay -1, so no non-negative row matches.
        return row >= firstRowInReader && row <= lastRowInReader;
    }

    @Override
    @GlideScriptable
    public int getRowNumber() {
        return fRowNumber;
    }

    public float getFloatValue(String name) {
        String value = getValue(name);
        // Empty values read as 0; a non-numeric value throws NumberFormatException from
        // Float.parseFloat.
        return StringUtil.nil(value) ? 0F : Float.parseFloat(value);
    }

    // GLIDE SPECIFIC

    protected String getNthValue(String name, int i) {
        // A staged value shadows the current row's value until next() clears the pending map.
        if (fPendingRecord.containsKey(name)) {
            return (String) fPendingRecord.get(name, i);
        }
        return (String) fCurrentRecord.get(name, i);
    }

    public KeysStreamReader getKeysReader() {
        getClient();
        fClient.setMethodName("getKeys");
        // These attributes go into fAttributes, so they stay set and are sent with every later
        // call from this record.
        setAttribute("emit_count", "true");
        setAttribute("getkeys_direct", "true");
        setClientParameters();
        try {
            StreamReader sr = clientInvokeStreamReader();

            // A null stream without a client error is still wrapped in a reader.
            if ((sr == null) && (fClient.getError() > 0)) {
                Log.error("GetKeys failed (" + fClient.getErrorMessage() + ")");
                fLastErrorMessage = fClient.getErrorMessage();
                fLastErrorCode = fClient.getError();
                fLastHTTPCode = fClient.getLastStatus();
                return null;
            }
            fResultSet = new KeysStreamReader(sr);
            // A SOAP fault in the response is reported through the last error message and yields
            // null.
            if (fResultSet.hasSOAPFault()) {
                fLastErrorMessage = fResultSet.getSOAPFaultString() + " " + fResultSet.getSOAPFaultDetail();
                Log.error("GetKeys failed (" + fLastErrorMessage + ")");
                return null;
            }
            return fResultSet;
        } catch (Exception e) {
            Log.error(e);
            fLastErrorMessage = e.toString();
            return null;
        }
    }

    public RecordsStreamReader getRecordsReader(String methodName) {
        getClient();
        fClient.setMethodName(methodName);
        setAttribute("emit_count", "true");
        setClientParameters();

        try {
            StreamReader sr = clientInvokeStreamReader();

            // A null stream or a negative byte count counts as failure; the error fields are set
            // only when the client reports an error code.
            if ((sr == null) || (sr.getBytesRead() < 0)) {
                // If sr is null then we have had a SOAP fault or connection
                // error
                if (fClient.getError() > 0) {
                    Log.error(methodName + " failed (" + fClient.getErrorMessage() + ")");
                    fLastErrorMessage = fClient.getErrorMessage();
                    fLastErrorCode = fClient.getError();
                    fLastHTTPCode = fClient.getLastStatus();
                }
                return null;
            }
            RecordsStreamReader rsr = new RecordsStreamReader(sr, methodName);
            if (!rsr.hasSOAPFault()) {
                return rsr;
            }
            fLastErrorMessage = rsr.getSOAPFaultString() + " " + rsr.getSOAPFaultDetail();
            Log.error(methodName + " failed (" + fLastErrorMessage + ")");
            return null;
        } catch (Exception e) {
            Log.error(e);
            fLastErrorMessage = e.toString();
        }

        return null;
    }

    @GlideScriptable
    public void setBasicAuth(String username, String password) {
        fUsername = username;
        fPassword = password;
    }

    public void setUseGZIPCompression(boolean useGZIPCompression) {
        fUseGZIPCompression = useGZIPCompression;
    }

    public void setDebug(boolean debug) {
        fDebug = debug;
    }

    public void setRedirectSupported(boolean redirectSupported) {
        fRedirectSupported = redirectSupported;
    }

    public void setMaxRedirects(int maxRedirects) {
        fMaxRedirects = maxRedirects;
    }

    /**
     * The client is created once, but initClient runs on every call, so settings such as
     * credentials, compression or redirects changed in between take effect at the next operation.
     */
    protected void getClient() {
        if (fClient == null) {
            fClient = new GlideSoap(fURL, fTableName);
        }
        initClient();
    }

    public void setupProxy(String host, String port) {
        setupProxy(host, port, null, null);
    }

    /**
     * Replaces the current client with a new one, so a blank host leaves the existing client
     * untouched.
     */
    public void setupProxy(String host, String port, String username, String password) {
        if (StringUtil.nil(host))
            return;
        fClient = new GlideSoap(fURL, fTableName);
        // default to port 80 when no proxy port is given
        int proxyPort = 80;
        if (StringUtil.notNil(port)) {
            // A non-numeric port throws NumberFormatException from Integer.parseInt.
            proxyPort = Integer.parseInt(port);
        }
        fClient.setupProxy(host, proxyPort);
        if (StringUtil.notNil(username))
            fClient.setupProxyUsernamePassword(username, password);

        initClient();
    }

    protected void initClient() {
        fClient.setBasicAuth(fUsername, fPassword);
        fClient.setAcceptGZIP(fUseGZIPCompression);
        fClient.setSendGZIP(fUseGZIPCompression);
        fClient.setReturnDisplayValue(fReturnDisplayValue);
        fClient.setFollowRedirect(fRedirectSupported);
        // Only a non-zero redirect limit is applied to the client.
        if (fMaxRedirects != 0) {
            fClient.setMaxRedirects(fMaxRedirects);
        }
        fClient.setDebug(fDebug);
        // Passing the saved state lets a replaced or re-initialized client keep the session.
        if (fHttpState != null) {
            fClient.setHttpState(fHttpState);
        }
        fClient.initialize();
        // Timeouts are applied after the client's initialize(), and only when positive, so zero
        // leaves the client's own timeouts.
        if (fConnectTimeoutMs > 0)
            fClient.setHttpConnectTimeoutMillisecs(fConnectTimeoutMs);
        if (fSocketTimeoutMs > 0)
            fClient.setHttpSocketTimeoutMillisecs(fSocketTimeoutMs);
        fClient.setHeaders(fHeaders);
    }

    @GlideScriptable
    public int getError() {
        // Returns 0 before any client exists.
        if (fClient == null)
            return 0;
        return fClient.getError();
    }

    @GlideScriptable
    @Override
    public void initialize() {
        // Clears conditions, staged and current values, attributes, the encoded query and both
        // readers; headers, limit, ordering, credentials and timeouts are kept.
        fQuery = new HashMap();
        fPendingRecord = new RemoteGlideRecordParameters();
        fCurrentRecord = new RemoteGlideRecordParameters();
        fAttributes = new HashMap();
        fQueryString = null;
        closeReaders();
        fClient.initialize();
    }

    /**
     * Closes the keys reader and the record reader left by an earlier query.
     */
    private void closeReaders() {
        if (fResultSet != null)
            fResultSet.close();
        fResultSet = null;
        closeRecordStreamReader();
        fRecordNodes = null;
    }

    /**
     * Sends a deleteRecord call and succeeds only when the response has exactly one count element
     * whose integer value is at least 1; a non-numeric count throws inside the try and yields
     * false.
     */
    public boolean delete(String sysId) {
        if (!canDelete())
            return false;
        getClient();
        fClient.setMethodName("deleteRecord");
        fClient.setParameter("sys_id", sysId);
        fClient.setWorkflow(fWorkflow);
        fClient.setAttributes(fAttributes);
        try {
            Element e = clientInvokeNode();
            if (fClient.getError() > 0) {
                Log.error("Delete failed (" + fClient.getErrorMessage() + ")");
                return false;
            }
            NodeList nl = e.getElementsByTagName("count");
            if (nl == null) {
                return false;
            }
            if (nl.getLength() != 1) {
                return false;
            }
            Node n = nl.item(0);
            String count = XMLUtil.getAllText(n);
            Integer kount = Integer.valueOf(count);
            if (kount.intValue() < 1) {
                return false;
            }
        } catch (Exception e) {
            Log.error(e);
            fLastErrorMessage = e.toString();
            return false;
        }
        if (fDebug) {
            Log.info("Deleting record: " + sysId + " ");
        }
        return true;
    }

    @Override
    public void setWorkflow(boolean workflow) {
        fWorkflow = workflow;
    }

    @GlideScriptable
    @Override
    public boolean setValue(String name, Object value) {
        String strValue = null;
        if (value != null) {
            strValue = value.toString();
        }
        return setValue(name, strValue);
    }

    public URL getURL() {
        return fURL;
    }

    @GlideScriptable
    @Override
    public boolean hasNext() {
        if (!canRead())
            return false;
        try {
            // True while either the current batch or the key reader has more to give, so a pending
            // batch counts before it is fetched.
            if (fRecordNodes != null && fRecordNodes.hasNext())
                return true;
            if (fResultSet != null && fResultSet.hasNext())
                return true;
            return false;
        } catch (Exception e) {
            Log.warn(e);
            return false;
        }
    }

    @GlideScriptable
    @Override
    public boolean get(String sysId) {
        // Adds a sys_id condition to any conditions already set, then runs the query and moves to
        // the first row.
        this.addQuery("sys_id", sysId);
        this.query();
        return this.next();
    }

    @Override
    public void setSystem(boolean isSystem) {
    }

    @Override
    public void setNewGuid(String newguid) {
    }

    public boolean showQueries() {
        return fShowQueries;
    }

    public long getOperationTime() {
        // Covers the last query, insert, update or no-argument delete, each of which starts and
        // stops the stopwatch; delete(String) alone does not time itself.
        return fStopWatch.getTime();
    }

    public int getOperationByteCount() {
        // Requires the client to exist.
        return fClient.getByteCount();
    }

    public void setShowQueries(boolean showQueries) {
        fShowQueries = showQueries;
    }

    public void setFactory(RemoteGlideRecordFactory factory) {
        fFactory = factory;
    }

    public void setHttpState(HttpState state) {
        fHttpState = state;
    }

    @Override
    @GlideScriptable
    public boolean delete() {
        String sysId = getValue("sys_id");
        if (StringUtil.nil(sysId))
            return false;
        fStopWatch.start();
        boolean result = delete(sysId);
        fStopWatch.stop();
        return result;
    }

    @GlideScriptable
    public boolean deleteRecord() {
        return this.delete();
    }

    private void saveTransactionTime() {
        String s = fClient.getResponseHeader(X_TRANSACTION_TIME_MS);
        if (StringUtil.nil(s))
            return;
        // An absent header keeps the previous value; a value that is not a whole number throws
        // NumberFormatException.
        fTransactionTime = Long.parseLong(s);
    }

    public long getTransactionTime() {
        return fTransactionTime;
    }

    /**
     * Sets both the connect and the socket timeout for this connection.
     * 
     * @param timeoutMs The timeout in milliseconds
     */
    public void setTimeout(int timeoutMs) {
        fConnectTimeoutMs = timeoutMs;
        fSocketTimeoutMs = timeoutMs;
        // The values are also stored so initClient re-applies them whenever the client is
        // re-initialized or replaced.
        fClient.setHttpConnectTimeoutMillisecs(fConnectTimeoutMs);
        fClient.setHttpSocketTimeoutMillisecs(fSocketTimeoutMs);
    }

    /**
     * Sets the timeout in milliseconds for connection only. This sets the timeout until a connection is established.
     * 
     * @param timeoutMs The timeout in milliseconds
     */
    public void setConnectTimeoutMillisecs(int timeoutMs) {
        fConnectTimeoutMs = timeoutMs;
        fClient.setHttpConnectTimeoutMillisecs(fConnectTimeoutMs);
    }

    /**
     * Sets the timeout in milliseconds for read only, i.e. the socket timeout for a connected socket.
     * 
     * @param timeoutMs The timeout in milliseconds
     */
    public void setSocketTimeoutMillisecs(int timeoutMs) {
        fSocketTimeoutMs = timeoutMs;
        fClient.setHttpSocketTimeoutMillisecs(fSocketTimeoutMs);
    }

    public void setLogACLMisses(boolean logEm) {
        fLogACLMisses = logEm;
    }

    public void setACLGetter(ISOAPACLGetter aCLGetter) {
        fACLGetter = aCLGetter;
    }
    
    @GlideScriptable
    public void setSuppressWarnings(boolean suppressWarnings) {
        fSuppressWarnings = suppressWarnings;
    }

    @GlideScriptable
    public boolean canRead() {
        ACLResults result = aclCheck("read", null);
        // The OR short-circuits, so the ACL object is not consulted when the first check already
        // decided, including when it is missing.
        return aclCheck(result, result.fDone || result.fACL.canRead(), "read", null);
    }

    @GlideScriptable
    public boolean canWrite() {
        ACLResults result = aclCheck("write", null);
        return aclCheck(result, result.fDone || result.fACL.canWrite(), "write", null);
    }

    @GlideScriptable
    public boolean canDelete() {
        ACLResults result = aclCheck("delete", null);
        return aclCheck(result, result.fDone || result.fACL.canDelete(), "delete", null);
    }

    @GlideScriptable
    public boolean canCreate() {
        ACLResults result = aclCheck("create", null);
        return aclCheck(result, result.fDone || result.fACL.canCreate(), "create", null);
    }

    @GlideScriptable
    public boolean canRead(String fieldName) {
        ACLResults result = aclCheck("read", fieldName);
        // The field variants decide by the table ACL; the field name only reaches the warning
        // text.
        return aclCheck(result, result.fDone || result.fACL.canRead(), "read", fieldName);
    }

    @GlideScriptable
    public boolean canWrite(String fieldName) {
        ACLResults result = aclCheck("write", fieldName);
        return aclCheck(result, result.fDone || result.fACL.canWrite(), "write", fieldName);
    }

    public void closeRecordStreamReader() {
        if (fRecordNodes != null) {
            fRecordNodes.close();
        }
    }

    /**
     * With no getter every operation is allowed; a missing or invalid table ACL marks the check
     * done with fResult still false, so the operation is denied.
     */
    private ACLResults aclCheck(String op, String fieldName) {
        ACLResults result = new ACLResults();
        if (fACLGetter == null) {
            result.fACL = SOAP_TableACLs.DEFAULT_ALLOW_ACL;
            result.fResult = true;
            result.fDone = true;
            return result;
        }
        result.fACL = fACLGetter.getTableACLs(fTableName);
        if ((result.fACL == null) || !result.fACL.isValid()) {
            if (fLogACLMisses)
                Log.warn("Can't " + op + (fieldName != null ? "." + fieldName : "") + " because table ACL is missing or table is invalid: " + fTableName);
            result.fDone = true;
            return result;
        }
        return result;
    }

    /**
     * A check already decided by the first step returns its stored result; otherwise the ACL
     * answer passed in decides, and a denial is logged when fLogACLMisses is set.
     */
    private boolean aclCheck(ACLResults result, boolean state, String op, String fieldName) {
        if (result.fDone)
            return result.fResult;

        if (!state) {
            if (fLogACLMisses) {
                Log.warn("Can't " + op + " because table ACL denies it: " + fTableName);
            }
            return false;
        }

        return true;
    }

    /**
     * Carries one check's ACL and, when fDone is set, its final answer in fResult.
     */
    private static class ACLResults {

        private SOAP_TableACLs fACL;
        private boolean fResult;
        private boolean fDone;
    }
}
