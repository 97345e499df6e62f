/*
 * Maps the integer codes of a certificate revocation check response to named statuses, each
 * carrying its code and display text.
 */
package com.glide.communications;

/**
 * Statuses of a certificate revocation check response.
 */
public enum RevokeCheckStatus {
	
	SUCCESSFUL(0, "Successful"),
	MALFORMED_REQUEST(1, "Malformed Request"),
	INTERNAL_ERROR(2, "Internal Error"),
	TRY_LATER(3, "Try Later"),
	NOT_USED(4, "Not Used"),
	SIG_REQUIRED(5, "Sig Required"),
	UNAUTHORIZED(6, "Unauthorized"),
	UNKNOWN_STATUS_CODE(100, "Unknown Status Code");
	
	
	private final int keyValue;
	private final String textValue;
	
	private RevokeCheckStatus(int keyValue, String textValue) {
		
		this.keyValue = keyValue;
		this.textValue = textValue;
	}
	
	/**
	 * Codes 0 to 6 map to the matching constant; any other value, such as 9, maps to
	 * UNKNOWN_STATUS_CODE, whose key is 100 rather than the input.
	 */
	public static RevokeCheckStatus fromIntStatus(int intStatus) {
		
		switch(intStatus) {
		
			case 0:
				return SUCCESSFUL;
			case 1:
				return MALFORMED_REQUEST;
			case 2:
				return INTERNAL_ERROR;
			case 3:
				return TRY_LATER;
			case 4:
				return NOT_USED;
			case 5:
				return SIG_REQUIRED;
			case 6:
				return UNAUTHORIZED;
			default:
				return UNKNOWN_STATUS_CODE;
		}
	}

	public int getKeyValue() {
		return keyValue;
	}

	public String getTextValue() {
		return textValue;
	}
}
