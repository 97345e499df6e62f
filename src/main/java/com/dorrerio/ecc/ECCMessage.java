package com.dorrerio.ecc;

import com.glide.communications.IGlideRecordFactory;
import com.glide.communications.RemoteGlideRecord;
import com.glide.script.api.GlideScriptable;
import com.glide.util.IGlideRecord;
import com.glide.util.IXMLDocument;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLParameters;
import com.glide.util.XMLUtil;
import com.google.common.collect.Maps;
import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.ParameterEncrypter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every field is kept as a string entry in fParams, and records are made through fFactory for
 * fTableName, so the factory must be set before any insert, update, query or XML call.
 */
@GlideScriptable(name = "GlideappECCMessage")
public class ECCMessage {

	/**
	 * 
	 * @param gr A pre-filled record
	 * @return Return an ECCMessage that is filled from the record.
	 */
	@GlideScriptable
	public static ECCMessage getECCMessage(IGlideRecord gr) {
		return new ECCMessage(gr);
	}

	public ECCMessage(ECCMessage m) {
		// Only the parameters and the factory are copied; the open record, table name and host URL
		// are not, so the copy starts on "ecc_queue" with no query state.
		this(m.getAsMap());
		fFactory = m.getFactory();
	}

	public ECCMessage(Map<String, String> m) {
		this();
		// This replaces the map that this() just stamped with the default priority; getPriority()
		// still reports STANDARD when the map has no priority.
		fParams = new ConfigParameters(m);
	}

	/**
	 * Empty ECC Message
	 * 
	 * @param factory
	 *            Factory used to create the underlying records.
	 */
	public ECCMessage(IGlideRecordFactory factory) {
		this();
		fFactory = factory;
	}

	public ECCMessage(IGlideRecord gr) {
		this();
		fromGR(gr);
	}

	/**
	 * Empty ECC Message.
	 */
	public ECCMessage() {
		// by default, messages have a "standard" priority
		this.put("priority", ECCPriority.STANDARD.getRankText());
	}

	private void fromGR(IGlideRecord gr) {
		setAgent(gr.getValue("agent"));
		setSource(gr.getValue("source"));
		setName(gr.getValue("name"));
		setAgentCorrelator(gr.getValue("agent_correlator"));
		setTopic(gr.getValue("topic"));
		setProcessed(gr.getValue("processed"));
		setError(gr.getValue("error_string"));
		setResponseTo(gr.getValue("response_to"));
		setState(gr.getValue("state"));
		// The queue must be set before the payload, because setPayload() reads getQueue() to
		// decide whether to encrypt.
		setQueue(gr.getValue("queue"));
		setPriority(ECCPriority.convertRank(gr.getValue("priority")));
		setPayload(gr.getValue("payload"));
		setSysID(gr.getValue("sys_id"));
		setSequence(gr.getValue("sequence"));
		setFromHost(gr.getValue("from_host"));
		setFromSysID(gr.getValue("from_sys_id"));
		setSysCreatedOn(gr.getValue("sys_created_on"));
		setSysDomain(gr.getValue("sys_domain"));

		// The record is kept so that next() can refill this message from the following row.
		fGR = gr;
	}

	public Map<String, String> getAsMap() {
		// Callers get a copy, so changing the returned map doesn't change the message.
		return new ConfigParameters(fParams);
	}

	@GlideScriptable
	public String insert() {
		// A fresh record is used rather than fGR, so a running query is not disturbed; the sys_id
		// from the insert becomes this message's sys_id.
		IGlideRecord gr = this.getNewRecord();
		gr.initialize();
		setValues(gr);
		setSysID(gr.insert());

		return getSysID();
	}

	public void update() {
		// This relies on sys_id being set; setValues() never writes sys_id or sequence.
		IGlideRecord gr = this.getNewRecord();
		gr.get(getSysID());
		setValues(gr);
		gr.update();
	}

	/**
	 * Converts an XML record to an ECCMessage instance.
	 * 
	 * @param tableName
	 *            Typically "ecc_queue"
	 * @param xml
	 *            Typically a
	 *            <record_update table="ecc_queue"> XML string
	 * @return Returns an ECCMessage instance from the XML passed, or null if
	 *         the factory does not create remote records.
	 */
	public static ECCMessage fromXML(IGlideRecordFactory factory, String tableName, String xml) {
		ECCMessage result = new ECCMessage(factory);
		// The table name must be set before getNewRecord(), because the factory builds the record
		// for fTableName.
		result.setTableName(tableName);
		IGlideRecord gr = result.getNewRecord();
		if (!(gr instanceof RemoteGlideRecord))
			return null;

		RemoteGlideRecord rgr = (RemoteGlideRecord) gr;
		rgr.fromXML(xml);
		result.fromGR(rgr);

		return result;
	}

	public Document toDocument() {
		IGlideRecord gr = this.getNewRecord();
		// Only remote records can render XML; any other kind of record gives null.
		if (!(gr instanceof RemoteGlideRecord))
			return null;
		gr.initialize();
		setValues(gr);

		RemoteGlideRecord rgr = (RemoteGlideRecord) gr;
		return rgr.toDocument();
	}

	private IGlideRecord getNewRecord() {
		return fFactory.newGlideRecord(fTableName);
	}

	public void addQuery(String name, String value) {
		ensureGR();
		fGR.addQuery(name, value);
	}

	public void addQuery(String name, String operator, String value) {
		ensureGR();
		fGR.addQuery(name, operator, value);
	}

	public void addQueryString(String query) {
		ensureGR();
		fGR.addQueryString(query);
	}

	/**
	 * Unlike the addQuery methods, this doesn't create fGR, so a query method or fromGR() must
	 * have run first.
	 */
	public void orderBy(String name) {
		fGR.orderBy(name);
	}

	public boolean query() {
		ensureGR();
		return fGR.query();
	}

	/**
	 * Move to next record in result set.
	 * 
	 * @return true if moved to a next record, false at end of result set.
	 */
	public boolean next() {
		if( !fGR.next() ) return false;
		// Every field of this message is overwritten with the current row.
		fromGR(fGR);
		return true;
	}

	public boolean hasNext() {
		return fGR.hasNext();
	}

	protected void ensureGR() {
		if (fGR != null)
			return;
		fGR = this.getNewRecord();
	}

	public void stampComplete() {
		setState("processed");
		Date now = new Date();
		// The timestamp uses the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(STD_DATETIME_FORMAT);
		setProcessed(sdf.format(now));

		update();
	}

	private void setValues(IGlideRecord gr) {
		gr.setValue("agent", getAgent());
		// Name, source and payload are written as stored, so an encrypted payload stays encrypted
		// in the record.
		gr.setValue("source", fParams.getRawParameter("source"));
		gr.setValue("name", fParams.getRawParameter("name"));
		gr.setValue("agent_correlator", getAgentCorrelator());
		gr.setValue("topic", getTopic());
		gr.setValue("processed", getProcessed());
		gr.setValue("error_string", getError());
		gr.setValue("response_to", getResponseTo());
		gr.setValue("state", getState());
		gr.setValue("queue", getQueue());
		// The priority is written as its numeric rank, for example STANDARD as 2.
		gr.setValue("priority", getPriority().getRank());
		gr.setValue("payload", fParams.getRawParameter("payload"));
		gr.setValue("from_host", getFromHost());
		gr.setValue("from_sys_id", getFromSysID());
		// If this is empty, the current time is written.
		gr.setValue("sys_created_on", getSysCreatedOn());
		gr.setValue("sys_domain", getSysDomain());
		return;
	}

	/**
	 * 
	 * @return Returns a deep-copy of this ECCMessage for use independently.
	 */
	public ECCMessage getMessage() {
		return new ECCMessage(this);
	}

	public void setLimit(int i) {
		this.ensureGR();
		fGR.setLimit(i);
	}

	// Getters and Setters for fields below.

	public String getSysID() {
		return this.get("sys_id");
	}

	public void setSysID(String sysId) {
		this.put("sys_id", sysId);
	}

	public String getAgent() {
		return this.get("agent");
	}

	public void setAgent(String agent) {
		this.put("agent", agent);
	}

	public String getAgentCorrelator() {
		return this.get("agent_correlator");
	}

	public void setAgentCorrelator(String agentCorrelator) {
		this.put("agent_correlator", agentCorrelator);
	}

	public String getError() {
		return this.get("error_string");
	}

	public void setError(String error) {
		this.put("error_string", error);
	}

	public String getName() {
		return this.get("name");
	}

	/**
	 * Set the ECCMessage name parameter.
	 * @param name See getName().
	 */
	@GlideScriptable
	public void setName(String name) {
		this.put("name", name);
	}

	/**
	 * Returns the ECCMessage payload parameter.
	 * 
	 * @return Decrypted contents of ECCMessage payload attribute value.
	 */
	@GlideScriptable
	public String getPayload() {
		String rawPayload = getRawPayload();
		try {
			// A payload that is not fully encrypted is returned unchanged; if decryption fails,
			// the stored text is returned.
			return ParameterEncrypter.get().decryptIfFullyEncrypted(rawPayload);
		} catch (EncryptionException e) {
			Log.error("Unable to decrypt payload: " + rawPayload, e);
			return rawPayload;
		}
	}

	/**
	 * Returns the ECCMessage payload parameter as is.
	 * 
	 * If the message is on the input queue and the "enc_input_payload"
	 * parameter of the payload is "true", then the payload will be encrypted
	 * when set with the setPayload()-method.
	 * 
	 * This will pull back the payload with no further processing.
	 * 
	 * @return Contents of ECCMessage payload attribute value.
	 */
	@GlideScriptable
	public String getRawPayload() {
		String val = fParams.getRawParameter("payload");
		// An empty payload is reported as null.
		return StringUtil.nil(val) ? null : val;
	}

	@GlideScriptable
	public void setPayload(String payload) {
		// Encryption depends on the queue, so set the queue before the payload.
		this.setPayload(payload, mustEncryptPayload(payload));
	}

	private boolean mustEncryptPayload(String payload) {
		// If already encrypted, no further encryption necessary
		if (ParameterEncrypter.isFullyEncrypted(payload)) {
			return false;
		}

		// If input queue and enc_input_payload param true
		// then must encrypt the payload
		return getQueue().equals("input")
			   && Boolean.parseBoolean(getParameters(payload).get("enc_input_payload"));
	}

	public void setPayload(String payload, boolean mustEncryptPayload) {
		if (mustEncryptPayload) {
			try {
				// If encryption fails, the error is only logged and the earlier payload value
				// stays.
				fParams.encryptAndPut("payload", payload);
			} catch (EncryptionException e) {
				Log.error("Unable to encrypt payload for transmission to the ECC queue", e);
			}
		} else {
			this.put("payload", payload);
		}

		// Clear cached parsed payload
		fPayloadDocument = null;
	}

	@GlideScriptable
	public IXMLDocument getPayloadDocument() {
		// The parse of the decrypted payload is cached until the payload is replaced.
		if (fPayloadDocument == null) {
			fPayloadDocument = new XMLDocument();
			fPayloadDocument.parse(this.getPayload());
		}
		return fPayloadDocument;
	}

	public void setPayloadDocument(IXMLDocument fPayloadDocument) {
		this.fPayloadDocument = fPayloadDocument;
	}

	public void setPayload(Document d) {
		this.setPayload(XMLUtil.toString(d));
	}

	public void addParameter(String name, String value) {
		// A null name or value is silently ignored.
		if (name == null || value == null)
			return;

		Map<String, String> map = Maps.newHashMap();
		map.put(name, value);
		addParameters(map);
	}

	public void addParameters(Map<String, String> params) {
		if (params.isEmpty())
			return;

		String payload = this.getPayload();
		if (StringUtil.nil(payload)) {
			// With no payload yet, a new parameters document is built from the map.
			setPayload(new XMLParameters(params).toString());
			return;
		}

		Document d = XMLUtil.parse(payload);
		Element parameters = XMLUtil.getElementByTagName(d, "parameters");
		// Parameters are appended under the first "parameters" element; an existing entry with the
		// same name is kept, not replaced.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			Element e = XMLUtil.newElement(parameters, "parameter");
			e.setAttribute("name", entry.getKey());
			e.setAttribute("value", entry.getValue());
		}
		// Going through setPayload() re-checks encryption and clears the cached document.
		this.setPayload(d);
	}

	public String getProcessed() {
		return this.get("processed");
	}

	public void setProcessed(String processed) {
		this.put("processed", processed);
	}

	public String getQueue() {
		return this.get("queue");
	}

	public void setQueue(String queue) {
		this.put("queue", queue);
	}

	/**
	 * 
	 * @return The priority of the ECCMessage. This is an integer from 0 to 2.
	 *         0 - INTERACTIVE, 1 - EXPEDITED, 2-STANDARD.
	 */
	public ECCPriority getPriority() {
		// A missing or non-numeric priority gives STANDARD, and out-of-range ranks are clamped.
		return ECCPriority.convertRank(this.get("priority"));
	}

	/**
	 * 
	 * @param priority
	 *            The priority of the ECCMessage, or null to clear it.
	 */
	public void setPriority(ECCPriority priority) {
		if (null == priority)
			this.put("priority", null);
		else
			this.put("priority", priority.getRankText());
	}

	public String getResponseTo() {
		return this.get("response_to");
	}

	public void setResponseTo(String responseTo) {
		this.put("response_to", responseTo);
	}

	public String getSequence() {
		return this.get("sequence");
	}

	public void setSequence(String sequence) {
		this.put("sequence", sequence);
	}

	public String getSource() {
		return this.get("source");
	}

	/**
	 * Sets ECCMessage source parameter.
	 * 
	 * @param source The desired source value.
	 */
	@GlideScriptable
	public void setSource(String source) {
		this.put("source", source);
	}

	public String getState() {
		return this.get("state");
	}

	@GlideScriptable
	public void setState(String state) {
		this.put("state", state);
	}

	/**
	 * @return The topic of the ECCMessage.
	 */
	@GlideScriptable
	public String getTopic() {
		return this.get("topic");
	}

	@GlideScriptable
	public void setTopic(String topic) {
		this.put("topic", topic);
	}

	public String getHostURL() {
		return fHostURL;
	}

	public void setHostURL(String hostURL) {
		fHostURL = hostURL;
	}

	public String getSysCreatedOn() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(STD_DATETIME_FORMAT);
		
		// get() returns the interned "" literal when the value is unset, so == catches that case.
		return (this.get("sys_created_on") == "") ? sdf.format(now) : this.get("sys_created_on");
	}

	public void setSysCreatedOn(String date) {
		this.put("sys_created_on", date);
	}

	public String getFromHost() {
		return this.get("from_host");
	}

	public void setFromHost(String fromHost) {
		this.put("from_host", fromHost);
	}

	public String getFromSysID() {
		return this.get("from_sys_id");
	}

	public void setFromSysID(String fromSysID) {
		this.put("from_sys_id", fromSysID);
	}

	public IGlideRecordFactory getFactory() {
		return fFactory;
	}

	public void setFactory(IGlideRecordFactory factory) {
		fFactory = factory;
	}

	public String getSysDomain() {
		return this.get("sys_domain");
	}

	public void setSysDomain(String sysDomain) {
		this.put("sys_domain", sysDomain);
	}

	public void clearGR() {
		fGR = null;
	}

	public String getTableName() {
		return fTableName;
	}

	public void setTableName(String tableName) {
		fTableName = tableName;
	}

	public static String getAMBChannel(String agentSysId) {
		// For example, "abc" gives "/mid/server/abc".
		return "/mid/server/" + agentSysId;
	}

	/**
	 * Returns a human readable version of this object for logging and
	 * troubleshooting.
	 */
	@Override
	public String toString() {
		return this.getTopic() + " " + this.getName() + " " + this.getSource() + " " + this.getSysID();

	}

	@GlideScriptable
	public Map<String, String> getParameters() {
		// This reads the decrypted payload, so an encrypted payload is decrypted before parsing.
		return new XMLParameters(getPayload()).getMap();
	}
	
	private Map<String, String> getParameters(String payload) {
		return new XMLParameters(payload).getMap();

	}

	/**
	 * Unset values come back as "", except payload, which comes back as null; so every other
	 * getter never returns null.
	 */
	private String get(String key) {
		//always ''
		String nul = "";
		if( "payload".equals(key) )
		{	//unless it's payload
			nul = null;
		}
		String val = fParams.getParameter(key);
		return StringUtil.nil(val) ? nul : val;
	}

	private void put(String key, String value) {
		fParams.put(key, value);
	}
	
	public void closeRecordStreamReader() {
		// Only remote records hold a stream reader to close.
		if (fGR instanceof RemoteGlideRecord) {
			((RemoteGlideRecord) fGR).closeRecordStreamReader();
		}
	}	
	
	//==============================================================================================================
	// Fields
	private static final String STD_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private IXMLDocument fPayloadDocument;
	
	private String fHostURL;
	/**
	 * This is the default table for every new message.
	 */
	private String fTableName = "ecc_queue";
	private IGlideRecordFactory fFactory;
	protected IGlideRecord fGR;
	private ConfigParameters fParams = new ConfigParameters();

}
