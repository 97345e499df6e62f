/*
 * Turns an exception raised while sending an HTTP request into an error code and message. The
 * Builder collects the exception, whether the request was sent and an optional URI. build() picks
 * the first matching case in a fixed order, and the resulting error holds only the code and the
 * message.
 */
package com.glide.communications;

import com.glide.util.StringUtil;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.ProtocolException;

public class HTTPCustomError implements IHTTPCustomError {
	private int fCode;
	private String fMessage;
	
	private HTTPCustomError(Builder builder){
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
	
	/**
	 * True for a refused connection, either library's connect timeout, or a SocketTimeoutException
	 * whose message is exactly "connect timed out". Because && binds tighter than ||, the message
	 * test applies only to the SocketTimeoutException term.
	 */
	private static boolean isCannotConnectError(Throwable e){
		return ( e instanceof ConnectException ) 
				|| (e instanceof ConnectTimeoutException)
				|| (e instanceof org.apache.http.conn.ConnectTimeoutException)
				|| (e instanceof SocketTimeoutException) 	&& 	
					(	!StringUtil.nil(e.getMessage()) && e.getMessage().equals("connect timed out"));
	}
	
	/**
	 * errorCode and errorMessage are filled only by build(); the other fields are the inputs it
	 * reads.
	 */
	public static class Builder {
		private int errorCode;
		private String errorMessage;

		private String uri;
		private Throwable exception;
		private boolean requestSent;

		public Builder(Throwable exception, boolean requestSent) {
			this.exception = exception;
			this.requestSent = requestSent;
		}

		public Builder setUri(String uri) {
			this.uri = uri;
			return this;
		}

		/**
		 * A null URI leaves any URI set earlier unchanged, and the commons URI overload below
		 * behaves the same way.
		 */
		public Builder setUri(URI uri) {
			if (uri != null)
				this.uri = uri.toString();
			return this;
		}

		public Builder setUri(org.apache.commons.httpclient.URI uri) {
			if (uri != null)
				this.uri = uri.toString();
			return this;
		}

		/**
		 * Order matters here: the connect-error check must run before the general
		 * SocketTimeoutException and SocketException cases, which would otherwise catch
		 * ConnectException and connect timeouts. Codes are 4 for OutOfMemoryError, 8 for protocol
		 * errors and 1 for everything else. Example: a sent request that fails with
		 * SocketTimeoutException "Read timed out" yields code 1 with the message "Socket timeout".
		 */
		public HTTPCustomError build() {
			// When the request was not sent, the exception type is not examined at all, and the
			// message embeds uri, which prints as "null" if it was never set.
			if (!requestSent) {
				this.errorCode = 1;
				this.errorMessage = "Request not sent to uri= " + uri + " : " + exception;
			}
			else if(HTTPCustomError.isCannotConnectError(exception)){
				this.errorCode = 1;
				this.errorMessage = exception.toString() + ((uri == null) ? "" : (" when posting to " + uri));
			}	
			else if( exception instanceof UnknownHostException){
				this.errorCode = 1;
				this.errorMessage = "Unknown host";
			}
			else if( (exception instanceof NoHttpResponseException) || (exception instanceof org.apache.http.NoHttpResponseException)){
				this.errorCode = 1;
				this.errorMessage = "No response from host";
			}
			else if( exception instanceof NoRouteToHostException){
				this.errorCode = 1;
				this.errorMessage = "No route to host";
			}
			else if( exception instanceof SocketTimeoutException){
				this.errorCode = 1;
				this.errorMessage = "Socket timeout";
			}
			else if( exception instanceof SocketException){
				this.errorCode = 1;
				this.errorMessage = "Socket error";
			}
			else if(exception instanceof OutOfMemoryError){
				this.errorCode = 4;
				this.errorMessage = "OutOfMemoryError: " + exception.getMessage();
			}
			else if( (exception instanceof org.apache.http.ProtocolException) || (exception instanceof ProtocolException)){
				this.errorCode = 8;
				this.errorMessage = "Unexpected behavior from remote host: " + exception.getMessage();
			}
			else{
				this.errorCode = 1;
				this.errorMessage = exception.toString();
			}
			return new HTTPCustomError(this);
		}
	}
}
