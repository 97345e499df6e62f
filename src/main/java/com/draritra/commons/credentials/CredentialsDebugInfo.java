/*
 * Builds a JSON record of a credential lookup: a connection_parameters object that describes what
 * was asked for, and a credentials_attempted array with one entry per credential tried. Callers
 * create an instance, add the parameters, then append attempts. Each add method returns this so
 * that calls chain, and each catches JSONException and only logs it through debug. toString or
 * getJSON hand the finished object on, and getFirstCredentialTypeDBString reads back the type of
 * the first attempt.
 */
package com.draritra.commons.credentials;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsDebugInfo {

	/**
	 * Key of the attempts array; both constructors that take existing JSON require it to hold an
	 * array.
	 */
	public final static String CREDENTIALS_KEY = "credentials_attempted";

	// Top level JSON keys:
	public final static String CONNECTION_PARAMETERS = "connection_parameters";

	// Keys for each tried Credential:
	public final static String CREDENTIAL_TYPE = "credential_type";
	public final static String CREDENTIAL_ID = "credential_id";
	public final static String CREDENTIAL_HIGH_SECURITY_ID = "credential_external_id";
	public final static String CREDENTIAL_TAG = "credential_tag";
	public final static String CREDENTIAL_NAME = "credential_name";
	public final static String CREDENTIAL_HAS_REQUIRED_TAG = "credential_has_required_tag";
	public final static String CREDENTIAL_MATCHES_AFFINITY = "credential_matches_affinity";

	// Further keys, for the Connection parameters group and for each tried Credential:
	public final static String CREDENTIAL_TYPES = "credential_types";
	/**
	 * CREDENTIAL_ORDER, CREDENTIAL_SUCCESS and ENDPOINT are only written by this class, inside
	 * attempt entries; ENDPOINT is also written into the parameters group.
	 */
	private final static String CREDENTIAL_ORDER = "credential_order";
	private final static String CREDENTIAL_SUCCESS = "credential_success";
	public final static String REQUIRED_TAG = "required_tag";
	public final static String FIXED_CREDENTIAL_ID = "fixed_credential_id";
	public final static String AFFINITY_CREDENTIAL_ID = "affinity_credential_id";
	public final static String TARGET = "target";
	private final static String ENDPOINT = "endpoint";

	/**
	 * The whole record; getJSON returns this same object, so changes made through it show up here.
	 */
	private JSONObject fJSON;

	public CredentialsDebugInfo(){
		try {
			// Starts with an empty parameters object and an empty attempts array, the two groups
			// that the add methods look up.
			fJSON = new JSONObject()
				.put(CONNECTION_PARAMETERS, new JSONObject()
				).put(CREDENTIALS_KEY, new JSONArray());
			
		} catch(JSONException ex){
			debug("createDebugJSON error: %s.", ex.getMessage());
			// With neither group present, each later add call hits a JSONException on lookup and
			// only logs it.
			fJSON = new JSONObject();  // fall back to an empty debugJSON
		}
	}

	/**
	 * Wraps the given object without copying it; org.json's getJSONArray throws JSONException when
	 * the key is absent or not an array, so such input is rejected.
	 */
	public CredentialsDebugInfo(JSONObject jsonObj) throws JSONException{
		// getJSONArray will fail here if the JSONObject was constructed from garbage.
		jsonObj.getJSONArray(CREDENTIALS_KEY);
		fJSON = jsonObj;
	}

	public CredentialsDebugInfo(String theJsonString) throws JSONException {
		fJSON = new JSONObject(theJsonString);
		// Parsing accepts any JSON object; this lookup rejects one that lacks the attempts array.
		fJSON.getJSONArray(CREDENTIALS_KEY); //testing for JSON structure here
	}
	
	/**
	 * The ternaries turn nil strings into null, and org.json's put with a null value removes the
	 * key, so an empty target, for example, leaves no target key at all.
	 */
	public CredentialsDebugInfo addConnectionParameters(CredentialType[] credentialTypes, 
			String target, String affinityCredentialId, String credentialTag){
		try{
			fJSON.getJSONObject(CONNECTION_PARAMETERS)
			.put(CREDENTIAL_TYPES, createJSONArray(credentialTypes))
			.put(TARGET, StringUtil.nil(target)? null : target) 
			.put(AFFINITY_CREDENTIAL_ID, StringUtil.nil(affinityCredentialId)? null : affinityCredentialId)
			.put(REQUIRED_TAG, StringUtil.nil(credentialTag)? null : credentialTag);
		} catch(JSONException ex){
			debug("createDebugJSON error: %s.", ex.getMessage());
		}
		return this;
	}

	private JSONArray createJSONArray(CredentialType[] credentialTypes) {
		JSONArray ret = new JSONArray();
		// A null type list still records an empty credential_types array.
		if (credentialTypes == null){
			return ret;
		}
		for (int i = 0 ; i< credentialTypes.length; i++){
			ret.put(credentialTypes[i].getName());
		}
		return ret;
	}

	public CredentialsDebugInfo addConnectionParameterFixedCredentialId(String fixedCredentialId){
		try{
			// Unlike the other fields, the id is stored as given, with no nil check; a null
			// removes the key.
			fJSON.getJSONObject(CONNECTION_PARAMETERS).put(FIXED_CREDENTIAL_ID, fixedCredentialId);
		} catch(JSONException ex){
			debug("createDebugJSON error: %s.", ex.getMessage());
		}
		return this;
	}
	
	public CredentialsDebugInfo addConnectionParameterEndpoint(String endpoint){
		try{
			// Nil endpoints are skipped, so an endpoint written earlier stays in place.
			if (StringUtil.notNil(endpoint)){
				fJSON.getJSONObject(CONNECTION_PARAMETERS).put(ENDPOINT, endpoint);
			}
		} catch(JSONException ex){
			debug("createDebugJSON error: %s.", ex.getMessage());
		}
		return this;
	}

	public CredentialsDebugInfo tryAddOneCredential(Credential cred, String affinityCredentialId, boolean success, String endpoint){
		try {
			// Three states: null when no affinity id was given, which leaves the key out;
			// otherwise whether it equals this credential's id, e.g. "a1" against id "a1" gives
			// true and against "b2" gives false.
			Boolean affinityMatch = StringUtil.nil(affinityCredentialId) ? null : Boolean.valueOf(affinityCredentialId.equals(cred.getID()));
			// Appends one entry per call, so the array keeps the order in which the credentials
			// were tried.
			fJSON.getJSONArray(CREDENTIALS_KEY).put(createCredentialJSON(cred)
				.put(CREDENTIAL_MATCHES_AFFINITY, affinityMatch)
				.put(CREDENTIAL_SUCCESS, success)
				.put(ENDPOINT, StringUtil.nil(endpoint) ? null : endpoint )
			);
		} catch(JSONException ex){
			debug("addCredentialJSON error: %s.", ex.getMessage());
		}
		return this;
	}
	
	public CredentialsDebugInfo tryAddNoCredential(boolean success) {
		try {
			// Records a marker entry whose id is the text No Credential; it carries no type key.
			fJSON.getJSONArray(CREDENTIALS_KEY).put(new JSONObject().put(CREDENTIAL_ID, "No Credential"));
		} catch(JSONException ex){
			debug("addCredentialJSON error: %s.", ex.getMessage());
		}
		return this;
	}
	
	/**
	 * Optional fields with nil values are left out; type, name and id are written as the
	 * credential returns them, without that check.
	 */
	private JSONObject createCredentialJSON(Credential cred) throws JSONException {
		return new JSONObject()
				.put(CREDENTIAL_TYPE, cred.getType().getName())
				.put(CREDENTIAL_TAG, StringUtil.nil(cred.getTag())? null : cred.getTag())
				.put(CREDENTIAL_NAME, cred.getName())
				.put(CREDENTIAL_ID, cred.getID())
				.put(CREDENTIAL_HIGH_SECURITY_ID, StringUtil.nil(cred.getHighSecurityId())? null : cred.getHighSecurityId())
				.put(CREDENTIAL_ORDER, StringUtil.nil(cred.getOrder())? null : cred.getOrder());
	}

	/**
	 * Writes at the top level, beside the two groups; a key equal to one of their names replaces
	 * that group, and later adds to it then only log.
	 */
	public CredentialsDebugInfo tryPut(String key, boolean v) {
		try {
			fJSON.put(key, v);
		} catch(JSONException ex){
			debug("debugJSONput error: %s.", ex.getMessage());
		}
		return this;
	}

	/**
	 * Returns the type of the first attempt, or an empty string when there are no attempts or the
	 * first entry has no type, as with the No Credential marker.
	 */
	public String getFirstCredentialTypeDBString() {
		try {
			String type = fJSON.getJSONArray(CREDENTIALS_KEY)
					.getJSONObject(0).getString(CREDENTIAL_TYPE);
			return type;
		} catch (JSONException x){
			return new String();
		}
	}
	
	private void debug(String messageFormat, Object... parms) {
		// The class's simple name becomes part of the format string, and parms fill
		// messageFormat's placeholders by String.format rules.
		Log.debug(String.format(getClass().getSimpleName() + ": " + messageFormat, parms));
	}

	@Override
	public String toString(){
		return fJSON.toString();
	}

	public JSONObject getJSON() { return fJSON;}

}
