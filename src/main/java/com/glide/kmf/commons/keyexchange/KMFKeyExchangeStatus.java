package com.glide.kmf.commons.keyexchange;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * Define the possible status for the key exchange.
 * <ul>
 * <li>REQUEST_PENDING: means that the request has not been sent yet, nor a response has been received.</li>
 * <li>REQUEST_SENT: means that the request has been sent and the response has not been received.</li>
 * <li>PENDING_APPROVAL: means that the request requires manual approval.</li>
 * <li>APPROVED: means that import request has been approved.</li>
 * <li>REJECTED: means that the request has been rejected.</li>
 * <li>NO_KEY: means that the key was not found on the remote.</li>
 * <li>REMOTE_ERROR: means that something went wrong on the remote instance.</li>
 * <li>LOCAL_ERROR: means that something went wrong on the local instance.</li>
 * </ul>
 *
 * The state string is the value stored in the status field of the request record.
 */
public enum KMFKeyExchangeStatus {
	/**
	 * The declaration order sets the order of values() that fromStatusValue scans. Every state
	 * string is distinct, so that order does not change its result.
	 */
	REQUEST_SENT("Request_Sent"),
	APPROVED("Request_Approved"),
	PENDING_APPROVAL("Pending_Approval"),
	REJECTED("Request_Rejected"),
	NO_KEY("Key_Not_Found"),
	REMOTE_ERROR("Error_on_Remote_Instance"),

	LOCAL_ERROR("Error_on_Local_Instance"),
	REQUEST_PENDING("Request_Pending");



	@SerializedName("status")
	private final String fStatus;

	private KMFKeyExchangeStatus(String status) {
		fStatus = status;
	}


	/**
	 * @return the defined status.
	 */
	public String getState() {
		return fStatus;
	}

	/**
	 * Compare the fieldValue with each of the enum element value
	 *  and return the right enum if there is a match.
	 * <p>
	 * @param fieldValue: label value
	 * @return The enum value; return null if there is no match.
	 */
	public static KMFKeyExchangeStatus fromStatusValue(String fieldValue) {
		// Matching is exact and case-sensitive, e.g. "Request_Approved" gives APPROVED, but
		// "request_approved" or null gives null.
		for(KMFKeyExchangeStatus s : values()) {
			if(s.getState().equals(fieldValue)) {
				return s;
			}
		}

		return null;
	}

	/**
	 * Every status except REQUEST_SENT, PENDING_APPROVAL and REQUEST_PENDING. A new fixed-size
	 * list is returned on each call, so entries cannot be added or removed.
	 */
	public static List<KMFKeyExchangeStatus> getClosedStatus() {
		return Arrays.asList(APPROVED, REJECTED, NO_KEY, REMOTE_ERROR, LOCAL_ERROR);
	}

}
