/*
 * Maps an HTTP response status to an optional error. A 2xx status means no error, 401 and 403 get
 * their own codes and messages, and every other status becomes code 1. Each message starts with a
 * prefix that names the path when one is given.
 */
package com.glide.communications;

import com.glide.util.StringUtil;

import java.util.Optional;

public class HTTPCustomResponseError implements IHTTPCustomError {
	private final int fCode;
	private final String fMessage;
	
	private HTTPCustomResponseError(Builder builder){
		this.fCode = builder.errorCode;
		this.fMessage = builder.errorMessage;
	}
	
	@Override
	public int getCode() {
		return this.fCode;
	}
	
	@Override
	public String getMessage() {
		return this.fMessage;
	}
	
	public static Optional<IHTTPCustomError> extractErrorFromStatusCode(int statusCode, String path){
		// Any 2xx status counts as success, not only 200.
		if(statusCode >= 200 && statusCode < 300) return Optional.empty(); // no error!
		return Optional.of( new Builder(statusCode).setPath(path).build() );
	}
	
	public static class Builder {
		private int errorCode;
		private String errorMessage;

		private int responseStatusCode;
		private String path;

		public Builder(int responseStatusCode) {
			this.responseStatusCode = responseStatusCode;
		}
		
		public Builder setPath(String path) {
			this.path = path;
			return this;
		}

		public HTTPCustomResponseError build() {
			// Example: status 500 with path "/api" gives "Method failed: (/api) with code: 500".
			// When StringUtil.nil is true for the path, the parenthesised part is left out.
			String prefix = "Method failed: " + (StringUtil.nil(path) ? "" : ("(" + path + ") ")) + "with code: " + responseStatusCode;
			switch (responseStatusCode) {
			case 401:
				this.errorCode = 3;
				this.errorMessage = prefix + " - Invalid username/password combo";
				break;
			case 403:
				this.errorCode = 6;
				this.errorMessage = prefix + " - Forbidden username/password combo";
				break;
			default:
				this.errorCode = 1;
				this.errorMessage = prefix;
				break;
			}
			return new HTTPCustomResponseError(this);
		}
	}
}
