package com.glide.communications;

/**
 * Interface for objects to be notified of requests sent and received by an HTTPRequest object.
 */
public interface IHTTPListener
{
	/**
	 * Notify interested implementers of an outbound request or inbound response, with the HttpMethod built by HTTPRequest
	 * and a boolean flag whether this is an outbound or inbound communication.
	 */
	public void notify(org.apache.commons.httpclient.HttpMethod method, boolean isIncoming);

}
